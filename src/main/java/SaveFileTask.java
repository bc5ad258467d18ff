import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class SaveFileTask implements java.lang.Runnable {
    private final String fileName;
    private final FileEditor owner;
    
    SaveFileTask(FileEditor owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    public final void run() {
        OutputStream out = null;
        FileConnection file = null;

        try {
            file = (FileConnection)Connector.open("file://" + fileName);
            // Missing files are created; an existing file is emptied before it is written over.
            if (!file.exists()) {
                file.create();
            } else {
                file.truncate(0);
            }
            out = file.openOutputStream();
            out.write(TextCodec.encode(owner.getText()));
            out.close();
            file.close();
            // Reloaded after the streams close, so the listing shows the saved file.
            FileBrowserCanvas.activePanel().reload();
            // the other panel shows the same directory: refresh it too
            if (FileBrowserCanvas.activePanel().path.equals(
                    FileBrowserCanvas.inactivePanel().path)
                    && FileBrowserCanvas.inactivePanel().archive == null) {
                // Copying the selected name lets the refreshed panel select the same file.
                FileBrowserCanvas.inactivePanel().fileName = FileBrowserCanvas
                        .activePanel().fileName;
                FileBrowserCanvas.inactivePanel().refresh();
            }
        } catch (Exception e) {
            // A failed save keeps the editor and its text, and says why.
            try {
                if (out != null) out.close();
                if (file != null) file.close();
            } catch (IOException e2) {
            }
            owner.display.setCurrent(new Alert(null, e.toString(), null, AlertType.ERROR), owner.textView);
            return;
        }
        // After a save the editor returns to returnScreen.
        owner.display.setCurrent(owner.returnScreen);
    }

}
