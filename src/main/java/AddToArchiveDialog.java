import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

/**
 * Adds the selected or marked files of the active panel's folder, folders with everything under
 * them, to the other panel's archive at its current folder. Same-named entries are replaced, and
 * the archive is rewritten and re-opened.
 */
public final class AddToArchiveDialog implements Runnable {
    public AddToArchiveDialog() {
        new Thread(this).start();
    }

    public final void run() {
        ClassIndex from = FileBrowserCanvas.activePanel();
        ClassIndex to = FileBrowserCanvas.inactivePanel();
        ClassFileStore store = CopyDialog.begin(to);
        try {
            String[] sel = from.selectedNames();
            StringList files = new StringList();
            for (int i = 0; i < sel.length; i++) {
                addFiles(from.path, sel[i], files);
            }
            String[] names = files.toArray();
            CopyDialog.open(store, to);
            store.copyEntries(CopyDialog.filter(to.archivePath, names));
            // Like the copy loops, the abort flag is checked before each file.
            for (int i = 0; i < names.length && !FileBrowserCanvas.cancelled; i++) {
                FileBrowserCanvas.message.setText(Settings.stringTable[147] + "\n" + names[i] + "\n" + Settings.stringTable[68]);
                MT.canvas.repaint();
                store.writeEntry(to.archivePath + names[i], FileUtil.readFileBytes(from.path + names[i]));
            }
            CopyDialog.finish(store, to);
        } catch (Exception e) {
            CopyDialog.fail(store, to, e);
        }
    }

    /**
     * Adds the name, relative to dir, to files; a folder (ending "/") gives every file under it.
     */
    private static void addFiles(String dir, String name, StringList files) throws IOException {
        if (!name.endsWith("/")) {
            files.add(name);
            return;
        }
        FileConnection connection = FileUtil.openFile(dir + name);
        Enumeration list = connection.list("*", true);
        connection.close();
        while (list.hasMoreElements()) {
            addFiles(dir, name + list.nextElement(), files);
        }
    }
}
