import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class SaveFileTask implements java.lang.Runnable {
    private final String fileName;
    private final FileEditor owner;
    
    SaveFileTask(FileEditor owner, String fileName) {
        this.owner = owner;
        this.fileName = fileName;
    }

    public final void run() {
        OutputStream out;
        FileConnection file;

        try {
            file = (FileConnection)Connector.open("file://" + fileName);
            // Only missing files are created; an existing file is opened and written over.
            if (!file.exists()) {
                file.create();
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
        }
        // Runs after success and after any swallowed exception, so the editor always returns to
        // returnScreen.
        owner.display.setCurrent(owner.returnScreen);
    }

}
