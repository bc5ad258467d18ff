/*
 * Builds small jars with java.util.zip on the emulator's disk, runs the jar tools as menu commands
 * through Emu.run, and checks their output with ZipFile as well as the app's own readers. Commands
 * 23, 21 and 22 start jar-to-jad, class unpacking and renaming inside classes. The loops run each
 * test once under command 332 and once under 333, and command 331 runs after them. Compiled
 * classes of this test tree, Emu, MT and ScreenCanvas, serve as entries, so the searches match
 * real class-file strings.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The jar tools of the View menu, through the running MIDlet and both archive readers. */
public class JarToolsTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
    }

    /**
     * Reads a compiled class of this test tree from the classpath into a byte array, one byte per
     * read call.
     */
    private static byte[] classBytes(String name) throws Exception {
        InputStream in = JarToolsTest.class.getResourceAsStream("/" + name + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** A jar of name/bytes pairs, written as the jar tool does (deflated, data descriptors). */
    private static void jar(String rel, Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // entries alternates names and byte arrays, so i steps by 2 and every name must be
        // followed by its bytes.
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            zip.write((byte[]) entries[i + 1]);
        }
        zip.close();
        Emu.write(rel, bytes.toByteArray());
    }

    private static String message() throws Exception {
        // Emu.text reads the message's lines field, so the result can be compared with a string
        // table entry.
        return FileBrowserCanvas.message == null ? null : Emu.text(FileBrowserCanvas.message);
    }

    @Test
    public void jarToJadWritesTheManifestWithSizeAndUrl() throws Exception {
        Emu.dir("jad");
        jar("jad/app.jar", "META-INF/MANIFEST.MF", "MIDlet-Name: App\n".getBytes());
        jar("jad/none.jar", "a.txt", new byte[1]);
        Emu.write("jad/x.txt", new byte[1]);
        Emu.show(FileBrowserCanvas.leftPanel, "/c/jad/");
        Emu.select("app.jar");
        Emu.run(23);
        // The wait needs the file to exist and the message to be gone, which means the job has
        // ended.
        Emu.until(() -> Emu.file("jad/app.jad").exists() && FileBrowserCanvas.message == null);
        String jad = new String(Emu.read("jad/app.jad"), "UTF-8");
        // The jad is the manifest text, an empty line from the manifest's trailing newline,
        // MIDlet-Jar-Size equal to the jar's length in bytes, and the jar's bare name as its URL.
        assertEquals("MIDlet-Name: App\n\nMIDlet-Jar-Size: " + Emu.file("jad/app.jar").length() + "\nMIDlet-Jar-URL: app.jar", jad);
        assertEquals("app.jad", FileBrowserCanvas.leftPanel.selectedName());
        Emu.select("none.jar");
        Emu.run(23);
        // A jar without a manifest gives string 97; FIRE closes that message so the next one can
        // be waited for.
        Emu.until(() -> Settings.stringTable[97].equals(message()));
        Emu.press(Emu.FIRE);
        Emu.select("x.txt");
        Emu.run(23);
        // A file that is not a jar gives string 100 instead.
        Emu.until(() -> Settings.stringTable[100].equals(message()));
    }

    @Test
    public void unpackClassesTakesTheMatchingClassesThroughEitherReader() throws Exception {
        for (int reader = 332; reader <= 333; reader++) {
            Emu.dir("un");
            // Entries under a/ and a/b/ show that folders are created; r.txt is not a class and is
            // not unpacked.
            jar("un/app.jar", "a/b/Emu.class", classBytes("Emu"), "a/MT.class", classBytes("MT"), "r.txt", new byte[3]);
            Emu.show(FileBrowserCanvas.leftPanel, "/c/un/");
            Emu.run(reader);
            Emu.select("app.jar");
            Emu.run(21);
            // The second field holds the search text: only Emu.class refers to MIDletBridge, so
            // only it is unpacked, byte for byte, into app_unpack/ next to the jar.
            Emu.type(1, "MIDletBridge");
            Emu.command(Settings.stringTable[61]);
            Emu.until(() -> FileBrowserCanvas.message == null && Emu.file("un/app_unpack/a/b/Emu.class").exists());
            assertArrayEquals(classBytes("Emu"), Emu.read("un/app_unpack/a/b/Emu.class"));
            assertFalse(Emu.file("un/app_unpack/a/MT.class").exists());
            assertEquals("app_unpack/", FileBrowserCanvas.leftPanel.selectedName());
        }
        // Command 331 runs after both rounds, so the following tests run with what 331 sets.
        Emu.run(331);
    }

    /** Replacement in classes on app.jar, from the menu, until the -out jar is selected. */
    private static void rename(String from, String to) throws Exception {
        Emu.select("app.jar");
        // Fields 1 and 2 hold the search and replacement, and the label comes from string table
        // entry 92.
        Emu.run(22);
        Emu.type(1, from);
        Emu.type(2, to);
        Emu.command(Settings.stringTable[92]);
        // The wait ends when no message is left and the cursor is on the app-out.jar the tool
        // wrote.
        Emu.until(() -> FileBrowserCanvas.message == null && "app-out.jar".equals(FileBrowserCanvas.leftPanel.selectedName()));
    }

    @Test
    public void renameInClassesRewritesStringsThroughEitherReader() throws Exception {
        for (int reader = 332; reader <= 333; reader++) {
            Emu.dir("rn");
            jar("rn/app.jar", "ScreenCanvas.class", classBytes("ScreenCanvas"), "MT.class", classBytes("MT"),
                    "r.txt", "text".getBytes());
            Emu.show(FileBrowserCanvas.leftPanel, "/c/rn/");
            Emu.run(reader);
            // The bracketed prefix lets [javax]lcdui/Canvas match javax/microedition/lcdui/Canvas,
            // as the assert below on Canvaz shows.
            rename("[javax]lcdui/Canvas", "[javax]lcdui/Canvaz");
            String url = "file:///c/rn/app-out.jar";
            String[] names = { "ScreenCanvas.class", "MT.class", "r.txt" };
            // The output keeps the input's entries in their order, read both by ZipArchive and by
            // FileSource.
            assertArrayEquals(names, ZipArchive.listEntries(url).toArray());
            assertArrayEquals(names, FileSource.open(url).toArray());
            byte[] out = entry("rn/app-out.jar", "ScreenCanvas.class");
            assertTrue(new String(out, "ISO-8859-1").contains("javax/microedition/lcdui/Canvaz"));
            // The rewritten class still parses, and ClassFile reads its name back as ScreenCanvas.
            assertTrue(new ClassFile(out).title().equals("ScreenCanvas"));
        }
        Emu.run(331);
    }

    /**
     * Reads one entry through java.util.zip, apart from the app's readers, so the check does not
     * depend on them.
     */
    private static byte[] entry(String rel, String name) throws Exception {
        ZipFile zip = new ZipFile(Emu.file(rel));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = zip.getInputStream(zip.getEntry(name));
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        zip.close();
        return out.toByteArray();
    }

    @Test
    public void renameInClassesKeepsEveryPairThatMatchedAClass() throws Exception {
        // Emu holds both search strings, MT only the second
        Emu.dir("rp");
        jar("rp/app.jar", "Emu.class", classBytes("Emu"), "MT.class", classBytes("MT"));
        Emu.show(FileBrowserCanvas.leftPanel, "/c/rp/");
        // &%& joins two pairs; MT.class must get the second replacement even though the first pair
        // found nothing in it.
        rename("MIDletBridge&%&FileBrowserCanvas", "MIDletBrydge&%&FileBrowserCanvaz");
        String emu = new String(entry("rp/app-out.jar", "Emu.class"), "ISO-8859-1");
        String mt = new String(entry("rp/app-out.jar", "MT.class"), "ISO-8859-1");
        assertTrue(emu.contains("MIDletBrydge") && emu.contains("FileBrowserCanvaz") && !emu.contains("FileBrowserCanvas"));
        assertTrue(mt.contains("FileBrowserCanvaz") && !mt.contains("FileBrowserCanvas"));
    }

    @Test
    public void renameInClassesAfterAClassThatFailsToParseLeavesTheNextWhole() throws Exception {
        // Bad.class is MT.class cut off after its first match, so its walk fails half way
        byte[] mt = classBytes("MT");
        // cut lies 40 bytes past the first FileBrowserCanvas: if that string starts at byte 300,
        // Bad.class is 340 bytes long.
        int cut = new String(mt, "ISO-8859-1").indexOf("FileBrowserCanvas") + 40;
        Emu.dir("rb");
        jar("rb/app.jar", "Bad.class", java.util.Arrays.copyOf(mt, cut), "MT.class", mt);
        Emu.show(FileBrowserCanvas.leftPanel, "/c/rb/");
        rename("FileBrowserCanvas", "FileBrowserCanvasX");
        // MT.class follows Bad.class in the jar, so its rewrite must still yield a whole class
        // whose title is MT.
        assertEquals("MT", new ClassFile(entry("rb/app-out.jar", "MT.class")).title());
    }
}
