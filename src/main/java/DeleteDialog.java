/**
 * Deletes the selected or marked entries of the active panel's archive; a folder goes with
 * everything under it. The archive is rewritten without them and re-opened.
 */
public final class DeleteDialog implements Runnable {
    public DeleteDialog() {
        new Thread(this).start();
    }

    public final void run() {
        ClassIndex panel = FileBrowserCanvas.activePanel();
        ClassFileStore store = CopyDialog.begin(panel);
        try {
            CopyDialog.open(store, panel);
            // A folder name ends in "/", so the filter takes every entry under it.
            store.copyEntries(CopyDialog.filter(panel.archivePath, panel.selectedNames()));
            CopyDialog.finish(store, panel);
        } catch (Exception e) {
            CopyDialog.fail(store, panel, e);
        }
    }
}
