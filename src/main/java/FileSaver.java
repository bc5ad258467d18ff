/*
 * Writes the owner's classFile to a path on its own thread. It first shows the canvas and forces a
 * repaint, then serializes the whole object into an in-memory buffer before the file is opened for
 * writing, so the file is only touched once serialization has finished. Success drops the
 * classFile and posts a message naming the saved file; failure posts an error message and also
 * shows an alert. The finally block closes any connection or stream left open.
 */
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class FileSaver implements Runnable {

	FileSaver(BrowserState browser, String path) {
		owner = browser;
		this.path = path;
	}

	public final void run() {
		owner.display.setCurrent(MT.canvas);
		try {
			// The short pause gives the display time to switch before the repaint is forced.
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
		MT.canvas.repaint();
		MT.canvas.serviceRepaints();
		FileConnection fc = null;
		OutputStream fileOut = null;
		try {
			fc = (FileConnection) Connector.open((new StringBuffer()).append("file://").append(path).toString());
			// Serializing into memory first means a failure here leaves the existing file as it
			// was.
			ByteOutput buffer = new ByteOutput(16384);
			DataOutputStream out = new DataOutputStream(buffer);
			owner.classFile.write(out);
			out.flush();
			if (!fc.exists())
				fc.create();
			else
			// recreate the file so a shorter result leaves no old bytes behind
			if (buffer.size() < owner.originalSize) {
				fc.delete();
				fc.create();
			}
			fileOut = fc.openOutputStream();
			// Only the first size() bytes of the backing array are valid output.
			fileOut.write(buffer.getBuffer(), 0, buffer.size());
			fileOut.close();
			out.close();
			fc.close();
			// Dropping the class file after a successful write frees it; the owner no longer holds
			// it.
			owner.classFile = null;
			FileBrowserCanvas.message = new TextPanel(
					(new StringBuffer()).append(Settings.stringTable[141]).append("\n")
							.append(FileUtil.fileName(path)).toString());
			FileBrowserCanvas.dialogState = 0;
			MT.canvas.repaint();
		} catch (Exception exception) {
			FileBrowserCanvas.message = new TextPanel(
					(new StringBuffer()).append(Settings.stringTable[142]).append("\n").append(exception.toString())
							.toString());
			FileBrowserCanvas.dialogState = 0;
			MT.canvas.repaint();
			// The alert is shown in addition to the message panel, carrying the exception's
			// message.
			owner.display.setCurrent(new Alert(null, exception.getMessage(), null, AlertType.ERROR));
		} finally {
			try {
				// Closes again whatever an exception left open before the closes above ran.
				if (fileOut != null)
					fileOut.close();
				if (fc != null)
					fc.close();
			} catch (Exception ignored) {
			}
		}
	}

	private final BrowserState owner;
	private final String path;
}
