/*
 * Runs on its own thread to read a whole file into memory, decode it as UTF-8 and show it in the
 * editor's text view. Any failure closes what was opened and shows an error alert, leaving the
 * view unchanged.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class FileLoader implements Runnable {

	FileLoader(FileEditor editor, String path) {
		owner = editor;
		this.path = path;
	}

	public final void run() {
		FileConnection con = null;
		InputStream in = null;
		try {
			con = (FileConnection) Connector.open((new StringBuffer()).append("file://").append(path).toString());
			in = con.openInputStream();
			long len = con.fileSize();
			// A file of Integer.MAX_VALUE bytes or more is skipped: no text is set, but the view
			// is still shown.
			if (len < Integer.MAX_VALUE) {
				byte data[] = new byte[(int) len];
				int off = 0;
				// A single read may return fewer bytes, so reading repeats; an early end of stream
				// leaves the rest of the array zero.
				while (off < data.length) {
					int count = in.read(data, off, data.length - off);
					if (count < 0)
						break;
					off += count;
				}
				String text = TextCodec.decode(data, "UTF-8");
				owner.textView.setText(text);
			}
			in.close();
			con.close();
		} catch (Exception exception) {
			// The text stays unloaded; the error is shown over the current screen.
			try {
				if (in != null)
					in.close();
				if (con != null)
					con.close();
			} catch (Exception ignored) {
			}
			owner.display.setCurrent(new Alert(null, exception.toString(), null, AlertType.ERROR));
			return;
		}
		owner.textView.repaint();
		owner.display.setCurrent(owner.textView);
	}

	private final FileEditor owner;
	private final String path;
}
