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
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            zip.write((byte[]) entries[i + 1]);
        }
        zip.close();
        Emu.write(rel, bytes.toByteArray());
    }

    private static void run(int command) throws Exception {
        Emu.sync(() -> {
            MT.canvas.runCommand(command);
            return null;
        });
    }

    private static String message() throws Exception {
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
        run(23);
        Emu.until(() -> Emu.file("jad/app.jad").exists() && FileBrowserCanvas.message == null);
        String jad = new String(Emu.read("jad/app.jad"), "UTF-8");
        assertEquals("MIDlet-Name: App\n\nMIDlet-Jar-Size: " + Emu.file("jad/app.jar").length() + "\nMIDlet-Jar-URL: app.jar", jad);
        assertEquals("app.jad", FileBrowserCanvas.leftPanel.selectedName());
        Emu.select("none.jar");
        run(23);
        Emu.until(() -> Settings.stringTable[97].equals(message()));
        Emu.press(Emu.FIRE);
        Emu.select("x.txt");
        run(23);
        Emu.until(() -> Settings.stringTable[100].equals(message()));
    }

    @Test
    public void unpackClassesTakesTheMatchingClassesThroughEitherReader() throws Exception {
        for (int reader = 332; reader <= 333; reader++) {
            Emu.dir("un");
            jar("un/app.jar", "a/b/Emu.class", classBytes("Emu"), "a/MT.class", classBytes("MT"), "r.txt", new byte[3]);
            Emu.show(FileBrowserCanvas.leftPanel, "/c/un/");
            run(reader);
            Emu.select("app.jar");
            run(21);
            Emu.type(1, "MIDletBridge");
            Emu.command(Settings.stringTable[61]);
            Emu.until(() -> FileBrowserCanvas.message == null && Emu.file("un/app_unpack/a/b/Emu.class").exists());
            assertArrayEquals(classBytes("Emu"), Emu.read("un/app_unpack/a/b/Emu.class"));
            assertFalse(Emu.file("un/app_unpack/a/MT.class").exists());
            assertEquals("app_unpack/", FileBrowserCanvas.leftPanel.selectedName());
        }
        run(331);
    }

    @Test
    public void renameInClassesRewritesStringsThroughEitherReader() throws Exception {
        for (int reader = 332; reader <= 333; reader++) {
            Emu.dir("rn");
            jar("rn/app.jar", "ScreenCanvas.class", classBytes("ScreenCanvas"), "MT.class", classBytes("MT"),
                    "r.txt", "text".getBytes());
            Emu.show(FileBrowserCanvas.leftPanel, "/c/rn/");
            run(reader);
            Emu.select("app.jar");
            run(22);
            Emu.type(1, "[javax]lcdui/Canvas");
            Emu.type(2, "[javax]lcdui/Canvaz");
            Emu.command(Settings.stringTable[92]);
            Emu.until(() -> FileBrowserCanvas.message == null && "app-out.jar".equals(FileBrowserCanvas.leftPanel.selectedName()));
            String url = "file:///c/rn/app-out.jar";
            String[] names = { "ScreenCanvas.class", "MT.class", "r.txt" };
            assertArrayEquals(names, ZipArchive.extractAll(url).toArray());
            assertArrayEquals(names, FileSource.open(url).toArray());
            ZipFile zip = new ZipFile(Emu.file("rn/app-out.jar"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = zip.getInputStream(zip.getEntry("ScreenCanvas.class"));
            for (int b; (b = in.read()) != -1;) {
                out.write(b);
            }
            zip.close();
            assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("javax/microedition/lcdui/Canvaz"));
            assertTrue(new ClassFile(out.toByteArray()).title().equals("ScreenCanvas"));
        }
        run(331);
    }
}
