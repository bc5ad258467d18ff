/*
 * Deletes the active panel's selected or marked entries, folders with everything under them, on a
 * worker thread while the canvas shows progress. The constructor fixes the panel and sets up the
 * shared dialog state before the thread starts. run deletes names one by one and stops at the
 * first failure or once cancelled is set. Either way both panels are reloaded at the end.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

/**
 * Deletes the selected or marked entries, folders with their contents, on a thread of its own.
 */
public final class ArchiveDialog implements Runnable {
    private ClassIndex panel;

    public ArchiveDialog() {
        panel = FileBrowserCanvas.activePanel();
        // dialogState 2 with a message is the same progress state ArchiveTool uses while it works.
        FileBrowserCanvas.dialog = null;
        FileBrowserCanvas.message = new TextPanel(Settings.stringTable[102]);
        FileBrowserCanvas.dialogState = 2;
        // Cleared here so that an abort from an earlier job does not stop this one at once.
        FileBrowserCanvas.cancelled = false;
        new Thread(this).start();
    }

    public final void run() {
        String[] names = panel.selectedNames();
        for (int i = 0; i < names.length && !FileBrowserCanvas.cancelled; i++) {
            try {
                // Names are relative to panel.path, and folder names end with "/", which delete
                // relies on.
                delete(panel.path + names[i]);
            } catch (IOException e) {
                // The first failure ends the whole job; the message names the entry and the
                // exception, and state 0 leaves it on screen.
                FileBrowserCanvas.message = new TextPanel(Settings.stringTable[110] + "\n" + names[i] + "\n"
                        + e.toString(), true);
                FileBrowserCanvas.dialogState = 0;
                // Both panels are refreshed because either one may list what was already deleted.
                reloadPanels();
                return;
            }
        }
        FileBrowserCanvas.message = null;
        reloadPanels();
    }

    private static void reloadPanels() {
        FileBrowserCanvas.leftPanel.refresh();
        FileBrowserCanvas.rightPanel.refresh();
        MT.canvas.repaint();
    }

    /**
     * Deletes a file, or a folder after its contents; a cancelled folder keeps what is left in it.
     */
    private static void delete(String path) throws IOException {
        if (FileBrowserCanvas.cancelled) {
            return;
        }
        FileBrowserCanvas.message.setText(Settings.stringTable[102] + "\n" + path + "\n" + Settings.stringTable[68]);
        MT.canvas.repaint();
        if (path.endsWith("/")) {
            FileConnection folder = FileUtil.openFile(path);
            // The listing includes hidden entries, and it is taken before the connection closes;
            // its folder names end with "/", so the recursion tells them apart.
            Enumeration list = folder.list("*", true);
            folder.close();
            while (list.hasMoreElements()) {
                delete(path + list.nextElement());
            }
            // A folder is removed only after its contents, so after a cancel it is kept, as it may
            // still hold entries.
            if (FileBrowserCanvas.cancelled) {
                return;
            }
        }
        FileUtil.deleteFile(path);
    }
}
