/*
 * Drives the file manager through an emulator to test archive editing. Each test builds zip files
 * with zip, opens them in a panel with open, marks entries with mark, presses the operation key
 * and confirms. It then waits with done until the panel's listing changes and checks the archive
 * with check. Every scenario repeats for both readers in READERS, and done, text and check read
 * the app's static canvas state to see messages and listings.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Extract, copy, add, delete and rename inside archives, each with both archive readers (menu
 * commands 332 chen and 333 rsRk).
 */
public class ArchiveOpsTest {
    /**
     * Menu command numbers passed to Emu.run; open asserts archiveType 0 for the first and 1 for
     * the second.
     */
    private static final int[] READERS = { 332, 333 };

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
    }

    @Test
    public void extractWritesMarkedFilesAndFoldersIntoTheOtherFolder() throws Exception {
        // Only the marked folder d/ and x.txt are extracted, with d/ brought over recursively down
        // to d/e/z.txt, while unmarked w.txt stays out.
        for (int reader : READERS) {
            Emu.dir("x");
            Emu.file("x/out").mkdirs();
            zip("x/a.zip", "x.txt", "1", "d/y.txt", "2", "d/e/z.txt", "3", "w.txt", "4");
            open(reader, FileBrowserCanvas.leftPanel, "x/", "a.zip");
            Emu.show(FileBrowserCanvas.rightPanel, "/c/x/out/");
            mark("d/", "x.txt");
            Emu.press('5');
            // '5' starts the operation and fire confirms the dialog it opens; done then waits for
            // the result.
            Emu.press(Emu.FIRE);
            done(FileBrowserCanvas.rightPanel, "x.txt", true);
            assertEquals("1", new String(Emu.read("x/out/x.txt")));
            assertEquals("2", new String(Emu.read("x/out/d/y.txt")));
            assertEquals("3", new String(Emu.read("x/out/d/e/z.txt")));
            assertFalse(Emu.file("x/out/w.txt").exists());
        }
    }

    @Test
    public void copyReplacesAndAddsEntriesAtTheOtherArchiveFolder() throws Exception {
        for (int reader : READERS) {
            Emu.dir("c");
            // Marked s.txt lands on the existing t/s.txt and replaces old with new, d/ is added as
            // t/d/ with its subfolder, and unmarked o.txt is not copied.
            zip("c/a.zip", "d/p.txt", "P", "d/q/r.txt", "R", "s.txt", "new", "o.txt", "O");
            zip("c/b.zip", "t/s.txt", "old", "t/u.txt", "U", "v.txt", "V");
            open(reader, FileBrowserCanvas.rightPanel, "c/", "b.zip", "t/");
            open(reader, FileBrowserCanvas.leftPanel, "c/", "a.zip");
            mark("d/", "s.txt");
            Emu.press('5');
            Emu.press(Emu.FIRE);
            done(FileBrowserCanvas.rightPanel, "d/", true);
            assertEquals("t/", FileBrowserCanvas.rightPanel.archivePath);
            check("c/b.zip", "t/s.txt", "new", "t/u.txt", "U", "v.txt", "V", "t/d/p.txt", "P", "t/d/q/r.txt", "R");
        }
        // Both panels in the same archive: refused, nothing written.
        byte[] before = Emu.read("c/a.zip");
        // The right panel opens a.zip at d/ and SOFT_RIGHT makes the left one, still at the root
        // of a.zip, active, so source and target are the same archive.
        open(333, FileBrowserCanvas.rightPanel, "c/", "a.zip", "d/");
        Emu.press(Emu.SOFT_RIGHT);
        Emu.select("s.txt");
        Emu.press('5');
        // No confirmation dialog opens; the refusal is only a message, and the archive bytes must
        // match the copy taken before.
        assertNull(FileBrowserCanvas.dialog);
        assertEquals(Settings.stringTable[39], text());
        Emu.press(Emu.FIRE);
        assertNull(FileBrowserCanvas.message);
        assertArrayEquals(before, Emu.read("c/a.zip"));
    }

    @Test
    public void addPutsFilesAndFoldersAtTheArchiveFolder() throws Exception {
        for (int reader : READERS) {
            Emu.dir("d");
            Emu.write("d/src/f.txt", "F".getBytes());
            Emu.write("d/src/g/h.txt", "H".getBytes());
            Emu.write("d/src/g/i/j.txt", "J".getBytes());
            Emu.write("d/src/z.txt", "Z".getBytes());
            // k/f.txt exists with old content and must be replaced by F; g/ arrives with its
            // nested i/ folder, and unmarked z.txt is not added.
            zip("d/c.zip", "k/f.txt", "old", "k/m.txt", "M", "n.txt", "N");
            open(reader, FileBrowserCanvas.rightPanel, "d/", "c.zip", "k/");
            // open left the right panel active; this switches to the left, which then shows the
            // source folder.
            Emu.press(Emu.SOFT_RIGHT);
            Emu.show(FileBrowserCanvas.leftPanel, "/c/d/src/");
            mark("f.txt", "g/");
            Emu.press('5');
            Emu.press(Emu.FIRE);
            done(FileBrowserCanvas.rightPanel, "g/", true);
            check("d/c.zip", "k/f.txt", "F", "k/m.txt", "M", "n.txt", "N", "k/g/h.txt", "H", "k/g/i/j.txt", "J");
        }
    }

    @Test
    public void deleteRemovesEntriesAndFoldersAndKeepsTheRest() throws Exception {
        for (int reader : READERS) {
            Emu.dir("e");
            // dd.txt and d2/ share the letter d with the deleted folder d/ but not the slash, so
            // they must survive its removal.
            zip("e/a.zip", "a.txt", "A", "d/b.txt", "B", "d/e/c.txt", "C", "dd.txt", "D", "d2/x.txt", "X");
            open(reader, FileBrowserCanvas.leftPanel, "e/", "a.zip");
            mark("a.txt", "d/");
            Emu.press(reader == 332 ? '8' : Emu.CLEAR);
            Emu.press(Emu.FIRE);
            done(FileBrowserCanvas.leftPanel, "a.txt", false);
            check("e/a.zip", "dd.txt", "D", "d2/x.txt", "X");
        }
        // The archive is gone from under the panel: the error stays until the next action.
        Emu.file("e/a.zip").delete();
        Emu.select("dd.txt");
        Emu.press('8');
        Emu.press(Emu.FIRE);
        // The delete is attempted on the missing archive; the wait ends once the error message is
        // up with dialogState 0.
        Emu.until(() -> FileBrowserCanvas.dialogState == 0 && FileBrowserCanvas.message != null);
        assertTrue(text().startsWith(Settings.stringTable[127]));
        Emu.press(Emu.FIRE);
        assertNull(FileBrowserCanvas.message);
        // The failed job leaves no .tmp file beside the vanished archive, and the panel still
        // lists its old entries.
        assertFalse(Emu.file("e/a.zip.tmp").exists());
        assertTrue(Arrays.asList(FileBrowserCanvas.leftPanel.entries).contains("dd.txt"));
    }

    @Test
    public void renameChangesAFolderAndAnEntry() throws Exception {
        for (int reader : READERS) {
            Emu.dir("f");
            // dd/ shares the letter d with d/, so renaming d/ to e must leave dd/c.txt in place.
            zip("f/a.zip", "d/a.txt", "A", "d/b.txt", "B", "x.txt", "X", "dd/c.txt", "C");
            open(reader, FileBrowserCanvas.leftPanel, "f/", "a.zip");
            Emu.select("d/");
            // a long key waits while the menu is open
            Emu.press('1');
            Emu.hold('6');
            assertSame(MT.canvas, Emu.current());
            Emu.press(Emu.SOFT_RIGHT);
            Emu.hold('6');
            // After SOFT_RIGHT the same long press opens the rename form, whose first field shows
            // the folder name without its slash.
            assertEquals("d", ((TextField) ((Form) Emu.current()).get(0)).getString());
            Emu.type(0, "e");
            Emu.command(Settings.stringTable[82]);
            done(FileBrowserCanvas.leftPanel, "e/", true);
            Emu.select("x.txt");
            Emu.hold('6');
            Emu.type(0, "y.txt");
            Emu.command(Settings.stringTable[82]);
            done(FileBrowserCanvas.leftPanel, "y.txt", true);
            assertEquals("y.txt", FileBrowserCanvas.leftPanel.selectedName());
            check("f/a.zip", "e/a.txt", "A", "e/b.txt", "B", "y.txt", "X", "dd/c.txt", "C");
        }
    }

    /** Chooses the reader, then opens the archive in the panel with fire and enters the folders. */
    private static void open(int reader, ClassIndex panel, String dir, String name, String... folders)
            throws Exception {
        // Emu.run takes the menu command number, so the chosen reader is used for the archive
        // opened next.
        Emu.run(reader);
        if (FileBrowserCanvas.activePanel() != panel) {
            Emu.press(Emu.SOFT_RIGHT);
        }
        Emu.show(panel, "/c/" + dir);
        Emu.select(name);
        Emu.press(Emu.FIRE);
        for (String folder : folders) {
            Emu.select(folder);
            Emu.press(Emu.FIRE);
        }
        assertEquals(reader == 332 ? 0 : 1, panel.archiveType);
    }

    private static void mark(String... names) throws Exception {
        for (String name : names) {
            Emu.select(name);
            // '0' marks the selected entry; each name must be listed in the active panel.
            Emu.press('0');
        }
    }

    /** Waits for the job to end, seen as the panel's new listing with or without the name. */
    private static void done(ClassIndex panel, String name, boolean present) throws Exception {
        Emu.until(() -> FileBrowserCanvas.message == null
                && Arrays.asList(panel.entries).contains(name) == present);
    }

    private static String text() throws Exception {
        // Reads TextPanel's private lines field by reflection and joins the lines with no
        // separator, so the result can be compared with a stringTable entry as one string.
        java.lang.reflect.Field lines = TextPanel.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join("", (String[]) lines.get(FileBrowserCanvas.message));
    }

    /**
     * A deflated archive; the second pass puts the sizes the first one found into the local
     * headers, as the streaming reader needs them (no data descriptors).
     */
    private static void zip(String rel, String... pairs) throws Exception {
        // pairs alternates name and content; entries keeps the first pass's entries, whose sizes
        // and CRC ZipOutputStream fills in as each deflated entry is closed.
        ZipEntry[] entries = new ZipEntry[pairs.length / 2];
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(bytes);
            for (int i = 0; i < entries.length; i++) {
                ZipEntry entry = new ZipEntry(pairs[2 * i]);
                // Emu.write runs on both passes; only the second file, with sizes in the local
                // headers, remains.
                if (pass == 1) {
                    entry.setSize(entries[i].getSize());
                    entry.setCompressedSize(entries[i].getCompressedSize());
                    entry.setCrc(entries[i].getCrc());
                }
                out.putNextEntry(entries[i] = entry);
                out.write(pairs[2 * i + 1].getBytes());
            }
            out.close();
            Emu.write(rel, bytes.toByteArray());
        }
    }

    /** The archive holds just these names and contents, and both readers of the app list them. */
    private static void check(String rel, String... pairs) throws Exception {
        // TreeMap orders the names, so its keySet prints in the same sorted [a, b] form that
        // Arrays.toString gives in sorted.
        Map<String, String> want = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            want.put(pairs[i], pairs[i + 1]);
        }
        Map<String, String> got = new TreeMap<>();
        try (ZipFile zip = new ZipFile(Emu.file(rel))) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                // getSize is known here because ZipFile reads it from the central directory.
                byte[] data = new byte[(int) entry.getSize()];
                new DataInputStream(zip.getInputStream(entry)).readFully(data);
                got.put(entry.getName(), new String(data));
            }
        }
        assertEquals(want, got);
        String url = "file:///c/" + rel;
        // Both app readers are compared on names only; contents were checked through java.util.zip
        // above.
        assertEquals(want.keySet().toString(), Emu.sync(() -> sorted(ZipArchive.listEntries(url))));
        assertEquals(want.keySet().toString(), Emu.sync(() -> sorted(FileSource.open(url))));
    }

    /** The names in order, duplicates kept. */
    private static String sorted(StringList names) {
        String[] array = names.toArray();
        Arrays.sort(array);
        return Arrays.toString(array);
    }
}
