/*
 * Extracts matching .class files from an archive, or finds them below a directory. For a selected
 * archive, run opens it with ZipArchive or, depending on Settings.readerMode, streams it through
 * processArchive. It writes each .class entry that contains a search pattern and has a relative
 * name into a directory named after the archive plus _unpack/. For a selected directory,
 * scanDirectory walks every subdirectory, reads each .class file and adds matching ones to a
 * BrowserScreen that is then shown. The pattern text and the match mode are static and are reused
 * the next time the form opens; isTargetClass picks the matcher from mode.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class JarUnpackForm implements Runnable, CommandListener {
    private Form form;
    private TextField pathField, patternField;
    private ClassIndex panel;
    private String[] patterns;
    private static String lastPatterns;
    private String outputDir;
    private ChoiceGroup modeGroup;
    private static int mode = 0;
    /**
     * True when the selected name has no trailing slash. A name ending in / is a directory and
     * makes run do the recursive scan instead of an extraction.
     */
    private boolean singleFile;

    public JarUnpackForm() {
        panel = FileBrowserCanvas.activePanel();
        singleFile = !panel.selectedName().endsWith("/");
        // Only files are checked against Settings.archiveExtensions; a selected directory always
        // gets the form.
        if (singleFile && !Settings.archiveExtensions.matches(FileUtil.extension(panel.selectedName()))) {
            FileBrowserCanvas.message = new TextPanel(Settings.stringTable[52]);
            MT.canvas.repaint();
            FileBrowserCanvas.dialogState = 0;
            return;
        }
        form = new Form(Settings.stringTable[3]);
        form.append(pathField = new TextField(Settings.stringTable[53],
                panel.path + panel.selectedName(), 2500, TextField.UNEDITABLE));
        // lastPatterns is null until a run has been started, so the field starts empty the first
        // time.
        form.append(patternField = new TextField(Settings.stringTable[54],
                lastPatterns, 2500, TextField.ANY));
        String[] modes = { Settings.stringTable[55], Settings.stringTable[56] };
        form.append(modeGroup = new ChoiceGroup(Settings.stringTable[57],
                Choice.EXCLUSIVE, modes, null));
        // mode is static, so the radio choice made in the last run is preselected.
        modeGroup.setSelectedIndex(mode, true);
        form.append(Settings.stringTable[58]);
        if (!singleFile) {
            form.append("\n" + Settings.stringTable[59]);
        }
        form.addCommand(new Command(Settings.stringTable[60], Command.BACK, 2));
        form.addCommand(new Command(Settings.stringTable[61], Command.OK, 1));
        form.setCommandListener(this);
        MT.display.setCurrent(form);
    }

    public final void commandAction(Command cmd, Displayable screen) {
        MT.display.setCurrent(MT.canvas);
        // Only the OK command, priority 1, with a non-empty pattern field starts work; Back,
        // priority 2, just returns to the canvas.
        if (cmd.getPriority() == 1 && patternField.size() > 0) {
            lastPatterns = patternField.getString();
            // Several patterns are separated by "&%&"
            patterns = new StringList(patternField.getString(), "&%&").toArray();
            mode = modeGroup.isSelected(0) ? 0 : 1;
            // outputDir drops the last four characters of the path and adds _unpack/, so
            // /e:/app.jar gives /e:/app_unpack/. Only the single-archive branch of run uses it.
            outputDir = pathField.getString().substring(0, pathField.size() - 4) +
                    "_unpack/";
            new Thread(this).start();
        }
    }

    public final void run() {
        MT.canvas.repaint();
        MT.canvas.serviceRepaints();
        try { Thread.sleep(100L); } catch (InterruptedException e) {}

        FileBrowserCanvas.message = new TextPanel(Settings.stringTable[62]);
        MT.canvas.repaint();

        // A directory is searched recursively and the matches are listed
        if (!singleFile) {
            // dialogState 2 with cancelled false lets the scan run. scanDirectory stops as soon as
            // cancelled becomes true.
            FileBrowser2.browser = null;
            FileBrowser2.browser = new BrowserScreen(pathField.getString());
            FileBrowserCanvas.dialogState = 2;
            FileBrowserCanvas.cancelled = false;
            FileBrowserCanvas.message.setText(Settings.stringTable[69] + "\n" +
                    pathField.getString() + "\n" + Settings.stringTable[68]);
            // The scan starts with an empty relative path, so every match is stored relative to
            // the selected directory.
            scanDirectory(pathField.getString(), "");
            FileBrowserCanvas.message = null;
            // Whether the scan finished or was cancelled, the browser is refreshed and shown in
            // place of the canvas.
            FileBrowser2.browser.refresh();
            MT.display.setCurrent(FileBrowser2.browser);
            return;
        }

        // Mode 2 always uses the streaming reader, mode 0 falls back to it
        if (Settings.readerMode == 2) {
            try { processArchive(); } catch (IOException e) {
                FileBrowserCanvas.message = new TextPanel(e.toString(), true);
                FileBrowserCanvas.dialogState = 0;
                MT.canvas.repaint();
            }
            return;
        }

        ZipArchive archive;
        try {
            archive = new ZipArchive("file://" + pathField.getString());
        } catch (IOException e1) {
            // When ZipArchive cannot open the file, mode 0 retries with processArchive and reports
            // both exceptions if that fails too; any other mode reports only the first.
            if (Settings.readerMode == 0) {
                try { processArchive(); } catch (IOException e2) {
                    FileBrowserCanvas.message =
                            new TextPanel(Settings.stringTable[49] + "(chen)\n" + e1.toString() + "\n" + e2.toString(), true);
                    FileBrowserCanvas.dialogState = 0;
                    MT.canvas.repaint();
                }
                return;
            } else {
                FileBrowserCanvas.message =
                        new TextPanel(Settings.stringTable[49] + "(chen)\n" + e1.toString(), true);
                FileBrowserCanvas.dialogState = 0;
                MT.canvas.repaint();
                return;
            }
        }

        // The output directory is created before any entry is read; if that fails, the opened
        // archive is released.
        try { FileUtil.makeDirectory(outputDir); }
        catch (IOException e) {
            FileBrowserCanvas.message = new TextPanel(Settings.stringTable[63] + ":\n" + e.toString(), true);
            FileBrowserCanvas.dialogState = 0;
            MT.canvas.repaint();
            archive.release();
            return;
        }

        Vector entries = archive.getEntries();
        if (entries != null) {
            int size = entries.size();
            // Skip the first element when it is the archive itself
            for (int i = (entries.elementAt(0) == archive) ? 1 : 0; i < size; i++) {
                FileEntry entry = (FileEntry) entries.elementAt(i);
                FileBrowserCanvas.message.setText(Settings.stringTable[64] + ":\n" + entry.name);
                MT.canvas.repaint();
                try {
                    // The suffix test ignores case, so .CLASS entries are examined too. Entries
                    // that are not classes are neither read nor written.
                    if (entry.name.toLowerCase().endsWith(".class")) {
                        byte[] data = archive.extractEntry(entry);
                        // A class is written only when its bytes contain a pattern and its name
                        // passes isRelativeEntryName. Its parent directories under outputDir are
                        // created first, then the bytes go to outputDir plus the entry name.
                        if (isTargetClass(data) && isRelativeEntryName(entry.name)) {
                            FileBrowserCanvas.message.setText(Settings.stringTable[65] + ":\n" + entry.name);
                            MT.canvas.repaint();
                            createDirectories(outputDir, FileUtil.parentPath(entry.name));
                            FileUtil.writeFileBytes(outputDir + entry.name, data);
                        }
                    }
                } catch (Exception e1) {
                    // Any failure stops the extraction and releases the archive; files written
                    // before it stay in outputDir.
                    FileBrowserCanvas.message = new TextPanel("chen:\n" + e1.toString(), true);
                    FileBrowserCanvas.dialogState = 0;
                    MT.canvas.repaint();
                    archive.release();
                    return;
                }
            }
        }
        archive.release();
        // Both ClassIndex caches are replaced with empty 200-slot arrays before the refresh, and
        // the cursor is put on the new output directory.
        ClassIndex.rowCache = new String[200][];
        ClassIndex.nameCache = new String[200];
        panel.refresh();
        panel.select(FileUtil.fileName(outputDir));
        FileBrowserCanvas.message = null;
        MT.canvas.repaint();
    }

    /**
     * Streaming variant of the archive branch of run: entries come one by one from nextEntry until
     * null, and only .class entries are read with readEntry. Errors are rethrown as IOException
     * after the source is closed, for run to show.
     */
    private void processArchive() throws IOException {
        FileSource source;
        try {
            source = new FileSource("file://" + pathField.getString());
        } catch (Exception e) {
            throw new IOException(Settings.stringTable[49] + "(rsRk)\n" + e.toString());
        }

        // 100 * 1024 gives a 102400-byte buffer, set before the first entry is read.
        source.setBufferSize(100 * 1024);

        try { FileUtil.makeDirectory(outputDir); }
        catch (IOException e) {
            source.close();
            throw new IOException(Settings.stringTable[63] + ":\n" + e.toString());
        }

        try {
            FileEntry entry;
            while ((entry = source.nextEntry()) != null) {
                FileBrowserCanvas.message.setText(Settings.stringTable[64] + ":\n" + entry.name);
                MT.canvas.repaint();
                if (entry.name.toLowerCase().endsWith(".class")) {
                    byte[] data = source.readEntry();
                    if (isTargetClass(data) && isRelativeEntryName(entry.name)) {
                        FileBrowserCanvas.message.setText(Settings.stringTable[65] + ":\n" + entry.name);
                        MT.canvas.repaint();
                        createDirectories(outputDir, FileUtil.parentPath(entry.name));
                        FileUtil.writeFileBytes(outputDir + entry.name, data);
                    }
                }
            }
        } catch (Exception e) {
            source.close();
            throw new IOException("rsRk:\n" + e.toString());
        }

        source.close();
        ClassIndex.rowCache = new String[200][];
        ClassIndex.nameCache = new String[200];
        panel.refresh();
        panel.select(FileUtil.fileName(outputDir));
        FileBrowserCanvas.message = null;
        MT.canvas.repaint();
    }

    // Creates every directory level of relativePath below baseDir
    private static void createDirectories(String baseDir, String relativePath) throws IOException {
        StringList parts = new StringList(relativePath, "/");
        String path = "";
        if (relativePath.endsWith("/")) {
            relativePath.substring(0, relativePath.length() - 1);
        }
        // Levels are created parent first by growing path one part at a time; for parts com and x
        // the calls get baseDir + com/ and then baseDir + com/x/.
        for (int i = 0; i < parts.items.size(); i++) {
            path = path + parts.get(i) + "/";
            FileUtil.makeDirectory(baseDir + path);
        }
    }

    // Accepts only names that stay below the output directory
    private static boolean isRelativeEntryName(String name) {
        if (name.length() == 0 || name.charAt(0) == '/' || name.charAt(0) == '\\') return false;
        int start = 0;
        // The loop runs up to i == length so the last segment is tested too, and both / and \ end
        // a segment. For a/../b.class the segment between the two slashes is .., so the result is
        // false. ..x/A.class passes, because only a whole .. segment is rejected.
        for (int i = 0; i <= name.length(); i++) {
            if (i == name.length() || name.charAt(i) == '/' || name.charAt(i) == '\\') {
                if (name.substring(start, i).equals("..")) return false;
                start = i + 1;
            }
        }
        return true;
    }

    /**
     * mode 0, the first radio choice, uses containsAny, the same test the rename form applies;
     * mode 1 uses containsAnyString.
     */
    private boolean isTargetClass(byte[] data) {
        if (mode == 0) {
            return ClassFilePatcher.containsAny(data, patterns);
        }
        return ClassFilePatcher.containsAnyString(data, patterns);
    }

    /**
     * Walks the tree depth first. path is the absolute directory and relativePath the same place
     * below the selected directory, so pathField plus relativePath plus a file name names the file
     * being read. cancelled is checked on entry, before each subdirectory and after each file.
     */
    private void scanDirectory(String path, String relativePath) {
        try {
            if (FileBrowserCanvas.cancelled) return;

            Enumeration entries;
            // A path of one character or less lists the file system roots instead. list("*", true)
            // also returns hidden entries, and the connection is closed in finally once the
            // enumeration is obtained. An IOException while listing silently ends this directory,
            // and the caller goes on with the next entry.
            if (path.length() > 1) {
                FileConnection dir = FileUtil.openFile(path);
                try { entries = dir.list("*", true); } finally { dir.close(); }
            } else {
                entries = FileSystemRegistry.listRoots();
            }

            while (entries.hasMoreElements()) {
                String entry = (String) entries.nextElement();
                // Names ending in / are directories and are recursed into; the progress text shows
                // how many matches the browser holds so far.
                if (entry.endsWith("/")) {
                    if (FileBrowserCanvas.cancelled) return;
                    FileBrowserCanvas.message.setText(
                            Settings.stringTable[69] + "\n" + path + entry + "\n" +
                            Settings.stringTable[67] + ":" + FileBrowser2.browser.entries.items.size() + "\n" +
                            Settings.stringTable[68]);
                    MT.canvas.repaint();
                    scanDirectory(path + entry, relativePath + entry);
                } else {
                    String filePath = relativePath + entry;
                    try {
                        FileBrowserCanvas.message.setText(
                                Settings.stringTable[66] + "\n" + filePath + "\n" +
                                Settings.stringTable[67] + ":" + FileBrowser2.browser.entries.items.size() + "\n" +
                                Settings.stringTable[68]);
                        MT.canvas.repaint();
                        // Each .class file is read whole. An IOException on one file is swallowed,
                        // so the scan moves on to the next entry.
                        if (filePath.length() > 0 && filePath.toLowerCase().endsWith(".class")) {
                            byte[] data = FileUtil.readFileBytes(pathField.getString() + filePath);
                            if (isTargetClass(data)) {
                                FileBrowser2.browser.addEntry(filePath);
                            }
                        }
                    } catch (IOException e) {
                    }
                    if (FileBrowserCanvas.cancelled) return;
                }
            }
        } catch (IOException e) {
        }
    }
}
