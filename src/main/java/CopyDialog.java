import java.io.IOException;

/**
 * Copies the selected or marked entries of the active panel's archive into the other panel's
 * archive, at its current folder. Same-named entries there are replaced, and the other archive is
 * the one rewritten and re-opened. Also holds the steps every archive operation shares.
 */
public final class CopyDialog implements Runnable {
    /**
     * Appended to the archive's name for the new archive, which is written beside the old one and
     * then takes its place.
     */
    private static final String TEMP_SUFFIX = ".tmp";

    public CopyDialog() {
        new Thread(this).start();
    }

    public final void run() {
        ClassIndex from = FileBrowserCanvas.activePanel();
        ClassIndex to = FileBrowserCanvas.inactivePanel();
        ClassFileStore store = begin(to);
        try {
            // mergeEntries copies only exact names, so folders are given as the files under them.
            String[] names = expand(from, from.selectedNames(), null);
            open(store, to);
            store.openTemp(from.path + from.archiveName);
            store.copyEntries(filter(to.archivePath, names));
            store.mergeEntries(names, from.archivePath, to.archivePath);
            finish(store, to);
        } catch (Exception e) {
            fail(store, to, e);
        }
    }

    /**
     * First step of every archive operation, run on its worker thread: the bubble goes, the canvas
     * is painted without it, and an empty progress panel opens in state 2 with the abort flag
     * cleared. Returns a store with the reader that opened the panel's archive.
     */
    static ClassFileStore begin(ClassIndex panel) {
        FileBrowserCanvas.dialog = null;
        MT.canvas.repaint();
        MT.canvas.serviceRepaints();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
        FileBrowserCanvas.dialogState = 2;
        FileBrowserCanvas.cancelled = false;
        FileBrowserCanvas.message = new TextPanel("");
        return new ClassFileStore(panel.archiveType == 0);
    }

    /**
     * Opens the panel's archive as input and the new archive beside it as output.
     */
    static void open(ClassFileStore store, ClassIndex panel) throws IOException {
        store.openInput(panel.path + panel.archiveName);
        store.openOutput(panel.path + panel.archiveName + TEMP_SUFFIX);
    }

    /**
     * Closes the store, then puts the new archive in place of the old one and re-opens the
     * panel's listing at the same inner folder. After an abort the new archive is deleted and the
     * old one is left as it was.
     */
    static void finish(ClassFileStore store, ClassIndex panel) throws IOException {
        store.closeInput();
        store.closeTemp();
        store.closeOutput();
        String file = panel.path + panel.archiveName;
        FileBrowserCanvas.message = null;
        if (FileBrowserCanvas.cancelled) {
            FileUtil.deleteFile(file + TEMP_SUFFIX);
        } else {
            FileUtil.deleteFile(file);
            FileUtil.renameFile(file + TEMP_SUFFIX, panel.archiveName);
            // openFile leaves archivePath alone, and shows its own message if the new archive
            // cannot be read.
            if (FileBrowserCanvas.openFile(panel, panel.archiveName)) {
                panel.refresh();
            }
        }
        MT.canvas.repaint();
    }

    /**
     * Ends a rewrite after an error: the store is closed, the half-written new archive is deleted
     * and the error is shown.
     */
    static void fail(ClassFileStore store, ClassIndex panel, Exception e) {
        try {
            store.closeInput();
            store.closeTemp();
        } catch (IOException ignored) {
        }
        store.closeOutput();
        try {
            FileUtil.deleteFile(panel.path + panel.archiveName + TEMP_SUFFIX);
        } catch (IOException ignored) {
        }
        showError(127, e);
    }

    /**
     * Shows stringTable[textIndex] and the error until the next action.
     */
    static void showError(int textIndex, Exception e) {
        FileBrowserCanvas.message = new TextPanel(Settings.stringTable[textIndex] + "\n" + e.toString(), true);
        FileBrowserCanvas.dialogState = 0;
        MT.canvas.repaint();
    }

    /**
     * A filter of base + each name, one name a line.
     */
    static NameFilter filter(String base, String[] names) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < names.length; i++) {
            text.append(base).append(names[i]).append('\n');
        }
        NameFilter filter = new NameFilter("\n");
        filter.setText(text.toString());
        filter.parse();
        return filter;
    }

    /**
     * The files of the names, relative to the panel's inner folder: a folder name (ending "/")
     * gives every file under it, read from the panel's listing. Folder names themselves go to
     * folders, each before its contents, unless folders is null.
     */
    static String[] expand(ClassIndex panel, String[] names, StringList folders) {
        StringList files = new StringList();
        for (int i = 0; i < names.length; i++) {
            expand(panel, names[i], files, folders);
        }
        return files.toArray();
    }

    private static void expand(ClassIndex panel, String name, StringList files, StringList folders) {
        if (!name.endsWith("/")) {
            files.add(name);
            return;
        }
        if (folders != null) {
            folders.add(name);
        }
        String[] rows = panel.archive.completions(panel.archivePath + name);
        for (int i = 0; i < rows.length; i++) {
            if (!rows[i].equals("...")) {
                expand(panel, name + rows[i], files, folders);
            }
        }
    }
}
