import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;

/**
 * Copies or moves the selected or marked entries into the other panel's folder, folders with
 * their contents, on a thread of its own. A move copies each file and then deletes it, and deletes
 * a folder once everything in it has gone.
 */
public final class ArchiveTool implements Runnable {
    /**
     * The answer to the prompt for an existing target: 1 overwrite, 2 skip, 3 overwrite all, 4
     * skip all; 0 while no answer has come.
     */
    public static int selectedOption;
    private static final Object lock = new Object();

    private boolean copy;
    private ClassIndex source;
    private ClassIndex target;
    private String[] names;
    private String title;
    /**
     * 3 or 4 once "overwrite all" or "skip all" is chosen; 0 asks for each existing target.
     */
    private int allOption;

    public ArchiveTool(boolean copy) {
        this.copy = copy;
        source = FileBrowserCanvas.activePanel();
        target = FileBrowserCanvas.inactivePanel();
        FileBrowserCanvas.dialog = null;
        // A folder can't go into a folder inside itself; that would copy it without end.
        names = source.selectedNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith("/") && target.path.startsWith(source.path + names[i])) {
                FileBrowserCanvas.message = new TextPanel(Settings.stringTable[copy ? 39 : 47]);
                FileBrowserCanvas.dialogState = 0;
                return;
            }
        }
        title = Settings.stringTable[copy ? 146 : 101];
        FileBrowserCanvas.message = new TextPanel(title);
        FileBrowserCanvas.dialogState = 2;
        FileBrowserCanvas.cancelled = false;
        new Thread(this).start();
    }

    /**
     * Lets the worker waiting at the prompt go on with selectedOption.
     */
    public static void applySelectedOption() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void run() {
        for (int i = 0; i < names.length && !FileBrowserCanvas.cancelled; i++) {
            try {
                transfer(source.path, target.path, names[i]);
            } catch (IOException e) {
                FileBrowserCanvas.message = new TextPanel(Settings.stringTable[copy ? 108 : 109] + "\n" + names[i] + "\n"
                        + e.toString(), true);
                FileBrowserCanvas.dialogState = 0;
                reloadPanels();
                return;
            }
        }
        FileBrowserCanvas.message = null;
        reloadPanels();
    }

    private void reloadPanels() {
        source.refresh();
        target.refresh();
        MT.canvas.repaint();
    }

    /**
     * Copies or moves the entry name of folder from into folder to. Returns false when the entry,
     * or something inside it, stays where it was (skipped or cancelled).
     */
    private boolean transfer(String from, String to, String name) throws IOException {
        if (FileBrowserCanvas.cancelled) {
            return false;
        }
        FileBrowserCanvas.message.setText(title + "\n" + from + name + "\n" + Settings.stringTable[68]);
        MT.canvas.repaint();
        if (name.endsWith("/")) {
            // Listed before the target folder is made, so a target inside it is not copied again.
            FileConnection folder = FileUtil.openFile(from + name);
            Enumeration list = folder.list("*", true);
            folder.close();
            // An existing target folder is merged into.
            FileUtil.makeDirectory(to + name);
            boolean all = true;
            while (list.hasMoreElements()) {
                all &= transfer(from + name, to + name, (String) list.nextElement());
            }
            if (!copy && all) {
                FileUtil.deleteFile(from + name);
            }
            return all;
        }
        if (FileUtil.fileExists(to + name) && !overwrite(name)) {
            return false;
        }
        copyFile(from + name, to + name);
        if (!copy) {
            FileUtil.deleteFile(from + name);
        }
        return true;
    }

    /**
     * Asks whether the existing target name is overwritten, unless "all" was chosen before, and
     * waits for the canvas to pass on the answer.
     */
    private boolean overwrite(String name) {
        if (allOption != 0) {
            return allOption == 3;
        }
        int option;
        synchronized (lock) {
            selectedOption = 0;
            FileBrowserCanvas.message = new TextPanel(Settings.stringTable[103] + "\n" + name + "\n"
                    + Settings.stringTable[104] + "\n" + Settings.stringTable[105] + "\n"
                    + Settings.stringTable[106] + "\n" + Settings.stringTable[107]);
            FileBrowserCanvas.dialogState = 4;
            MT.canvas.repaint();
            while (selectedOption == 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            option = selectedOption;
            FileBrowserCanvas.message = new TextPanel(title);
            FileBrowserCanvas.dialogState = 2;
        }
        if (option > 2) {
            allOption = option;
        }
        return option == 1 || option == 3;
    }

    private static void copyFile(String from, String to) throws IOException {
        FileConnection in = FileUtil.openFile(from);
        FileConnection out = FileUtil.openFileForWrite(to);
        // An existing target is deleted and made again, as FileUtil.writeFileBytes does.
        if (out.exists()) {
            out.delete();
        }
        out.create();
        InputStream input = in.openInputStream();
        OutputStream output = out.openOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) > 0) {
            output.write(buffer, 0, count);
        }
        output.close();
        input.close();
        out.close();
        in.close();
    }
}
