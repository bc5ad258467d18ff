/*
 * Rewrites an archive into a sibling copy in which byte patterns inside .class entries are
 * replaced, for example javax/microedition/ swapped for javay/microedition/. The constructor
 * builds the form from the file selected in the active panel. commandAction turns the two text
 * fields into equal-length arrays of search and replacement strings, and run does the work on its
 * own thread. run reads through ZipArchive and writes through Huffman, or, depending on
 * Settings.readerMode, hands over to processArchive, which streams through FileSource and
 * FileSink. Both paths write every entry to the output, patched when rewriteClass finds a pattern
 * and copied otherwise, and on success select the new file in the panel.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class JarRenameForm implements Runnable, CommandListener {
    private Form form;
    private TextField sourceField, fromField, toField;
    private ClassIndex panel;
    /**
     * Filled by commandAction after shortcut expansion, and index i of fromParts is replaced by
     * index i of toParts. commandAction starts no thread unless both arrays have the same length.
     */
    private String[] fromParts, toParts;
    /**
     * Static, so the last accepted search and replacement text is offered again the next time the
     * form opens. Both hold the raw field text, with [javax] and [javay] still unexpanded.
     */
    private static String fromPattern = "[javax]lcdui/TextBox";
    private static String toPattern = "[javay]lcdui/TextBoz";

    public JarRenameForm() {
        panel = FileBrowserCanvas.activePanel();
        // Only a selected file whose extension matches Settings.archiveExtensions gets a form.
        // Otherwise a message panel is shown, dialogState is reset to 0 and the constructor
        // returns before any form is built or displayed.
        if (!Settings.archiveExtensions.matches(FileUtil.extension(panel.selectedName()))) {
            FileBrowserCanvas.message = new TextPanel(Settings.stringTable[90]);
            MT.canvas.repaint();
            FileBrowserCanvas.dialogState = 0;
            return;
        }
        form = new Form(Settings.stringTable[5]);
        // The source path is panel.path plus the selected name and cannot be edited; every output
        // path below is derived from this field.
        form.append(sourceField = new TextField(Settings.stringTable[53],
                panel.path + panel.selectedName(), 2500, TextField.UNEDITABLE));
        form.append(fromField = new TextField(Settings.stringTable[54],
                fromPattern, 2500, TextField.ANY));
        form.append(toField = new TextField(Settings.stringTable[91],
                toPattern, 2500, TextField.ANY));
        form.append(Settings.stringTable[58] + "\n[javax]=\njavax/microedition/" +
                "\n[javay]=\njavay/microedition/");
        form.addCommand(new Command(Settings.stringTable[60], Command.BACK, 2));
        form.addCommand(new Command(Settings.stringTable[92], Command.OK, 1));
        form.setCommandListener(this);
        MT.display.setCurrent(form);
    }

    /**
     * Both commands first return to the main canvas. Only the OK command, priority 1, with a
     * non-empty search field starts a run; Back has priority 2 and just closes the form.
     */
    public final void commandAction(Command cmd, Displayable screen) {
        MT.display.setCurrent(MT.canvas);
        if (cmd.getPriority() == 1 && fromField.size() > 0) {
            fromPattern = fromField.getString();
            toPattern = toField.getString();
            // Several patterns are separated by "&%&"
            fromParts = new StringList(mapPackageName(fromField.getString()), "&%&").toArray();
            toParts = new StringList(mapPackageName(toField.getString()), "&%&").toArray();
            // Pairs are matched by position, so a count mismatch, such as two search patterns
            // joined by &%& against one replacement, is rejected with an error alert before any
            // thread starts.
            if (fromParts.length != toParts.length) {
                MT.display.setCurrent(new Alert(Settings.stringTable[38],
                        "&%&" + Settings.stringTable[93], null, AlertType.ERROR));
                return;
            }
            // The work runs on a new thread, so commandAction returns at once and the canvas can
            // keep painting progress.
            new Thread(this).start();
        }
    }

    /**
     * The repaint, serviceRepaints and 100 ms sleep let the canvas draw itself before the long job
     * starts. A progress panel is then placed in FileBrowserCanvas.message and its text is updated
     * for each entry.
     */
    public final void run() {
        MT.canvas.repaint();
        MT.canvas.serviceRepaints();
        try { Thread.sleep(100L); } catch (InterruptedException e) {}

        FileBrowserCanvas.message = new TextPanel(Settings.stringTable[62]);
        MT.canvas.repaint();

        try {
            // The output name drops the last four characters of the source path and appends -out
            // plus FileUtil.extension of the source; for a source ending in app.jar the stem is
            // app. Output left from an earlier run is deleted first, and an IOException here is
            // ignored.
            FileUtil.deleteFile(
                    sourceField.getString().substring(0, sourceField.size() - 4) +
                    "-out" + FileUtil.extension(sourceField.getString()));
        } catch (IOException e) {}

        // Mode 2 always uses the streaming reader, mode 0 falls back to it
        if (Settings.readerMode == 2) {
            try { processArchive(); } catch (IOException e) {
                FileBrowserCanvas.message = new TextPanel(e.toString(), true);
                FileBrowserCanvas.dialogState = 0;
                MT.canvas.repaint();
            }
            return;
        }

        // Only modes other than 2 get here. When ZipArchive cannot open the file, mode 0 retries
        // with processArchive and reports both exceptions if that fails as well; any other mode
        // reports only the first.
        ZipArchive archive;
        try {
            archive = new ZipArchive("file://" + sourceField.getString());
        } catch (IOException e1) {
            if (Settings.readerMode == 0) {
                try { processArchive(); } catch (IOException e2) {
                    FileBrowserCanvas.message = new TextPanel(
                            Settings.stringTable[49] + "(chen)\n" + e1.toString() + "\n" + e2.toString(), true);
                    FileBrowserCanvas.dialogState = 0;
                    MT.canvas.repaint();
                }
                return;
            }
            FileBrowserCanvas.message = new TextPanel(Settings.stringTable[49] + "(chen)\n" + e1.toString(), true);
            FileBrowserCanvas.dialogState = 0;
            MT.canvas.repaint();
            return;
        }

        Huffman output;
        try {
            // If the output cannot be created, any partial file is deleted and the source archive,
            // already open, is released before returning.
            output = new Huffman("file://" +
                    sourceField.getString().substring(0, sourceField.size() - 4) +
                    "-out" + FileUtil.extension(sourceField.getString()));
        } catch (IOException e1) {
            try {
                FileUtil.deleteFile(sourceField.getString().substring(0, sourceField.size() - 4) +
                        "-out" + FileUtil.extension(sourceField.getString()));
            } catch (IOException e2) {}
            FileBrowserCanvas.message = new TextPanel(Settings.stringTable[94] + "(chen)\n" + e1.toString(), true);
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
                FileBrowserCanvas.message.setText(Settings.stringTable[95] + ":\n" + entry.name);
                MT.canvas.repaint();
                try {
                    // The suffix test is case-sensitive, so an entry named X.CLASS is copied as
                    // is. rewriteClass returns null when no pattern occurs, and the entry is then
                    // copied rather than rewritten.
                    if (entry.name.endsWith(".class")) {
                        byte[] modified = rewriteClass(archive.extractEntry(entry), fromParts, toParts);
                        if (modified != null) {
                            // A patched class is written as a fresh entry with putNextEntry, write
                            // and closeEntry, in that order.
                            output.putNextEntry(entry.name);
                            output.write(modified);
                            output.closeEntry();
                        } else {
                            output.copyEntry(entry, archive);
                        }
                    } else {
                        output.copyEntry(entry, archive);
                    }
                } catch (Exception e1) {
                    // Any failure aborts the whole run. Both archives are released and the
                    // partial output is deleted.
                    archive.release();
                    output.close();
                    try {
                        FileUtil.deleteFile(sourceField.getString().substring(0, sourceField.size() - 4) +
                                "-out" + FileUtil.extension(sourceField.getString()));
                    } catch (IOException e2) {}
                    FileBrowserCanvas.message = new TextPanel("chen:\n" + e1.toString(), true);
                    FileBrowserCanvas.dialogState = 0;
                    MT.canvas.repaint();
                    return;
                }
            }
        }
        // On success both archives are closed, the listing is refreshed and the cursor moves to
        // the output file, whose name FileUtil.fileName cuts from the derived path. Setting
        // message to null removes the progress panel.
        archive.release();
        output.close();
        panel.refresh();
        panel.select(FileUtil.fileName(
                sourceField.getString().substring(0, sourceField.size() - 4) +
                "-out" + FileUtil.extension(sourceField.getString())));
        FileBrowserCanvas.message = null;
        MT.canvas.repaint();
    }

    /**
     * Streaming variant of the loop in run: entries come one after another from nextEntry until it
     * returns null, so no entry list is built first. Failures are rethrown as IOException for run
     * to show, after the streams opened so far are closed.
     */
    private void processArchive() throws IOException {
        FileSource source;
        try {
            source = new FileSource("file://" + sourceField.getString());
        } catch (Exception e) {
            throw new IOException(Settings.stringTable[49] + "(rsRk)\n" + e.toString());
        }

        FileSink sink;
        try {
            sink = new FileSink("file://" +
                    sourceField.getString().substring(0, sourceField.size() - 4) +
                    "-out" + FileUtil.extension(sourceField.getString()));
        } catch (Exception e) {
            // The source is already open, so it is closed before the failure is reported.
            source.close();
            throw new IOException(Settings.stringTable[94] + "(rsRk)\n" + e.toString());
        }

        // The 100 * 1024 = 102400-byte buffer size, the method and the level are set before the
        // first entry is read or written.
        source.setBufferSize(100 * 1024);
        sink.setMethod(8);
        sink.setLevel(9);

        try {
            FileEntry entry;
            while ((entry = source.nextEntry()) != null) {
                FileBrowserCanvas.message.setText(Settings.stringTable[95] + ":\n" + entry.name);
                MT.canvas.repaint();
                if (entry.name.endsWith(".class")) {
                    // readEntry is called only for .class entries; every other entry goes straight
                    // from the source to the sink through copyEntry.
                    byte[] modified = rewriteClass(source.readEntry(), fromParts, toParts);
                    if (modified != null) {
                        sink.putNextEntry(entry.name);
                        sink.write(modified);
                    } else {
                        sink.copyEntry(entry, source);
                    }
                } else {
                    sink.copyEntry(entry, source);
                }
            }
        } catch (Exception e) {
            // On any failure both streams are closed and the partial output file is deleted, so no
            // half-written archive is left beside the source.
            source.close();
            sink.close();
            try {
                FileUtil.deleteFile(sourceField.getString().substring(0, sourceField.size() - 4) +
                        "-out" + FileUtil.extension(sourceField.getString()));
            } catch (IOException e2) {}
            throw new IOException("rsRk:\n" + e.toString());
        }

        source.close();
        sink.close();
        panel.refresh();
        panel.select(FileUtil.fileName(
                sourceField.getString().substring(0, sourceField.size() - 4) +
                "-out" + FileUtil.extension(sourceField.getString())));
        FileBrowserCanvas.message = null;
        MT.canvas.repaint();
    }

    // Returns null when the class contains none of the patterns
    private static byte[] rewriteClass(byte[] classData, String[] fromParts, String[] toParts) {
        // The containsAny test lets a class with none of the search patterns skip the whole chain
        // of replaceInClass calls.
        if (!ClassFilePatcher.containsAny(classData, fromParts)) return null;
        byte[] result = classData;
        for (int i = 0; i < fromParts.length; i++) {
            // Replacements are chained in order, so each pair sees the output of the previous
            // ones. With A->B then B->C, A ends as C. A pair that finds nothing leaves the result.
            byte[] patched = ClassFilePatcher.replaceInClass(result, fromParts[i], toParts[i]);
            if (patched != null) result = patched;
        }
        return result;
    }

    // Expands the [javax] and [javay] shortcuts to full package prefixes
    private static String mapPackageName(String input) {
        // [javay] is expanded first, then [javax], so "[javax]lcdui/TextBox" becomes
        // "javax/microedition/lcdui/TextBox" and "[javay]lcdui/TextBoz" becomes
        // "javay/microedition/lcdui/TextBoz".
        return ClassFilePatcher.replaceAll("[javax]", "javax/microedition/",
                ClassFilePatcher.replaceAll("[javay]", "javay/microedition/", input));
    }
}
