import java.io.IOException;

/**
 * Extracts the selected or marked entries of the active panel's archive into the other panel's
 * folder, folders with everything under them. The archive itself is left as it is.
 */
public final class NoTargetNotice implements Runnable {
    public NoTargetNotice() {
        new Thread(this).start();
    }

    public final void run() {
        ClassIndex panel = FileBrowserCanvas.activePanel();
        ClassIndex target = FileBrowserCanvas.inactivePanel();
        ClassFileStore store = CopyDialog.begin(panel);
        try {
            StringList folders = new StringList();
            String[] names = CopyDialog.expand(panel, panel.selectedNames(), folders);
            store.openInput(panel.path + panel.archiveName);
            // exportEntries writes each file at its relative path, so the folders are made
            // first, each before the ones inside it.
            for (int i = 0; i < folders.items.size(); i++) {
                FileUtil.makeDirectory(target.path + folders.get(i));
            }
            store.exportEntries(names);
            store.closeInput();
            FileBrowserCanvas.message = null;
        } catch (Exception e) {
            try {
                store.closeInput();
            } catch (IOException ignored) {
            }
            CopyDialog.showError(128, e);
        }
        target.reload();
        MT.canvas.repaint();
    }
}
