/*
 * Checks the screens the file manager opens: search results, the text viewer, a text entry inside
 * an archive, the properties form and the list that a long press of key 2 opens. Each test writes
 * files through Emu, works keys or menu numbers on MT.canvas, then waits with on for the resulting
 * screen or uses stays to see that the canvas stayed on screen. The text viewer test runs menu
 * command 342 before viewing and 341 in a finally block, so the rest of that test and later tests
 * run with what 341 sets.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ScreensTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
    }

    // Waits for the screen a key or command asked for: the switch comes after the event.
    private static <T> T on(Class<T> type) throws Exception {
        Emu.until(() -> type.isInstance(Emu.current()));
        return type.cast(Emu.current());
    }

    // A refused key or command leaves the canvas on screen.
    private static void stays() throws Exception {
        // settle first lets a screen switch that has been queued behind the event happen, so a
        // refused action is told apart from a slow one.
        Emu.settle();
        assertSame(MT.canvas, Emu.current());
    }

    private static void toCanvas() throws Exception {
        Emu.sync(() -> {
            MT.display.setCurrent(MT.canvas);
            return null;
        });
    }

    // File → Search with this pattern in the active panel's folder, recursive; waits for the results.
    private static BrowserScreen search(String pattern) throws Exception {
        // before is the last results screen, so the wait needs a new BrowserScreen and not one
        // left by an earlier search.
        Object before = FileBrowser2.browser;
        Emu.run(12);
        on(Form.class);
        Emu.type(0, pattern);
        Emu.command("ОК");
        Emu.until(() -> Emu.current() instanceof BrowserScreen && Emu.current() != before);
        return (BrowserScreen) Emu.current();
    }

    @Test
    public void searchListsMatchesAndFireShowsThemInThePanel() throws Exception {
        Emu.dir("s");
        Emu.write("s/a.txt", new byte[1]);
        Emu.write("s/dir/b.txt", new byte[1]);
        Emu.write("s/dir/c.log", new byte[1]);
        ClassIndex panel = FileBrowserCanvas.leftPanel;
        Emu.show(panel, "/c/s/");
        // "b." matches only dir/b.txt, listed with its folder prefix; FIRE on it moves the panel
        // into dir/ and selects the file.
        assertEquals("[dir/b.txt]", search("b.").entries.items.toString());
        Emu.press(Emu.FIRE);
        on(FileBrowserCanvas.class);
        assertEquals("/c/s/dir/", panel.path);
        assertEquals("b.txt", panel.selectedName());

        // The default "*" lists everything; a found folder is shown selected in its parent.
        Emu.show(panel, "/c/s/");
        BrowserScreen results = search("*");
        // "*" lists four items: a.txt, dir/, dir/b.txt and dir/c.log.
        assertEquals(4, results.entries.items.size());
        int folder = results.entries.items.indexOf("dir/");
        // The DOWNs move from row 0 to the folder's row, wherever the results put it.
        for (int i = 0; i < folder; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        assertEquals("/c/s/", panel.path);
        assertEquals("dir/", panel.selectedName());
        Emu.run(13);
        // Menu 13 shows the same results screen object again, and SOFT_RIGHT leaves it.
        assertSame(results, on(BrowserScreen.class));
        Emu.press(Emu.SOFT_RIGHT);
        on(FileBrowserCanvas.class);
    }

    @Test
    public void key4ShowsTheTextWrappedInTheChosenEncoding() throws Exception {
        Emu.dir("t");
        StringBuffer longLine = new StringBuffer();
        for (int i = 0; i < 300; i++) {
            longLine.append((char) ('a' + i % 26));
        }
        // A CRLF-ended Cyrillic line written in windows-1251, then 300 letters cycling a to z, too
        // wide for one screen line.
        String text = "Привет\r\n" + longLine;
        Emu.write("t/r.txt", text.getBytes("windows-1251"));
        Emu.write("t/gone.txt", new byte[1]);
        Emu.file("t/d").mkdirs();
        Emu.show(FileBrowserCanvas.leftPanel, "/c/t/");
        Emu.select("d/");
        Emu.press('4');
        // Key 4 on a folder does nothing.
        stays();

        Emu.run(342);
        try {
            Emu.select("r.txt");
            Emu.press('4');
            TextViewer viewer = on(TextViewer.class);
            assertEquals(text, viewer.text);
            assertEquals("Привет", viewer.lines[0]);
            StringBuffer joined = new StringBuffer();
            for (int i = 1; i < viewer.lines.length; i++) {
                // Every wrapped line fits the width less 4 pixels, and joined again they rebuild
                // the long line with no lost or added characters.
                assertTrue(GraphicsUtil.measureText(viewer.lines[i]) <= viewer.getWidth() - 4);
                joined.append(viewer.lines[i]);
            }
            assertEquals(longLine.toString(), joined.toString());
            Emu.press(Emu.DOWN);
            Emu.press(Emu.UP);
            Emu.press(Emu.UP);
            // One DOWN then two UPs: the extra UP at the top keeps topLine at 0.
            assertEquals(0, viewer.topLine);
            // Back shows the canvas on the press; the release that follows there does nothing.
            DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
            keys.keyPressed(Emu.SOFT_RIGHT);
            on(FileBrowserCanvas.class);
            keys.keyReleased(Emu.SOFT_RIGHT);
            stays();
        } finally {
            Emu.run(341);
        }

        // A file that cannot be read gives a message on the canvas.
        Emu.select("gone.txt");
        // The file is deleted after it is selected, so the panel still lists it but reading it
        // fails.
        Emu.file("t/gone.txt").delete();
        Emu.press('4');
        stays();
        assertNotNull(FileBrowserCanvas.message);
    }

    @Test
    public void fireOnATextEntryOfAnArchiveShowsIt() throws Exception {
        Emu.dir("z");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("d/n.txt"));
        zip.write("в архиве".getBytes("UTF-8"));
        zip.close();
        Emu.write("z/z.zip", bytes.toByteArray());
        ClassIndex panel = FileBrowserCanvas.leftPanel;
        Emu.show(panel, "/c/z/");
        // The panel's archive is set by hand on the event thread to a FileUtil over one name with
        // archivePath d/, so the panel lists n.txt inside z.zip.
        Emu.sync(() -> {
            StringList names = new StringList();
            names.add("d/n.txt");
            panel.archive = new FileUtil(names);
            panel.archiveName = "z.zip";
            panel.archivePath = "d/";
            panel.reload();
            panel.select("n.txt");
            return null;
        });
        Emu.press(Emu.FIRE);
        // The entry was written as UTF-8 and must come back with the same text.
        assertEquals("в архиве", on(TextViewer.class).text);
        Emu.press(Emu.SOFT_RIGHT);
        on(FileBrowserCanvas.class);
    }

    @Test
    public void propertiesShowTheTotalSizeAndOkSetsTheAttributes() throws Exception {
        Emu.dir("p");
        Emu.write("p/f", new byte[10]);
        Emu.write("p/g/h", new byte[5]);
        Emu.show(FileBrowserCanvas.leftPanel, "/c/p/");
        Emu.select("g/");
        Emu.press('0');
        Emu.select("f");
        Emu.press('0');
        Emu.run(11);
        PropertiesScreen form = on(PropertiesScreen.class);
        // Marked f has 10 bytes and marked g/ holds 5 in h, so the total is 15, shown as
        // "15B(15)".
        assertEquals("15B(15)", ((StringItem) form.get(1)).getText());
        ChoiceGroup attributes = (ChoiceGroup) form.get(2);
        // Attribute 1 starts selected; clearing it and pressing OK removes owner write from both
        // marked entries, as the loop checks.
        assertTrue(attributes.isSelected(1));
        attributes.setSelectedIndex(1, false);
        Emu.command("ОК");
        on(FileBrowserCanvas.class);
        for (String name : new String[] { "p/f", "p/g" }) {
            assertFalse(Files.getPosixFilePermissions(Emu.file(name).toPath()).contains(PosixFilePermission.OWNER_WRITE));
            // Write permission comes back so a later Emu.dir can delete p/g/h from p/g.
            Emu.file(name).setWritable(true);
        }
        // OK also clears the marks.
        assertEquals(0, FileBrowserCanvas.leftPanel.markedCount());
    }

    @Test
    public void long2ListsTheActionsThatOpenTheirScreens() throws Exception {
        Emu.dir("l");
        Emu.write("l/f", new byte[1]);
        Emu.show(FileBrowserCanvas.leftPanel, "/c/l/");
        Emu.select("f");
        Emu.hold('2');
        on(FileActionScreen.class);
        // Row 2 of the list opens the properties form, and Отмена returns from it.
        Emu.choose(2);
        on(PropertiesScreen.class);
        Emu.command("Отмена");
        Emu.hold('2');
        on(FileActionScreen.class);
        Emu.choose(0);
        // Rows 0 and 1 each open a TransferContext screen.
        on(TransferContext.class);
        // toCanvas sets the canvas directly, because the test does not work the TransferContext
        // screen.
        toCanvas();
        Emu.hold('2');
        on(FileActionScreen.class);
        Emu.choose(1);
        on(TransferContext.class);
        toCanvas();
        Emu.hold('2');
        on(FileActionScreen.class);
        // Назад closes the list without an action.
        Emu.command("Назад");
        on(FileBrowserCanvas.class);

        // Properties are refused on "..." with nothing marked.
        Emu.select("...");
        Emu.hold('2');
        on(FileActionScreen.class);
        Emu.choose(2);
        // With the cursor on "..." and nothing marked, row 2 leaves the canvas on screen.
        stays();
    }
}
