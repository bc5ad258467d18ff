/*
 * Drives the file manager's user interface through the Emu helper, pressing keys, holding keys,
 * running numbered commands and picking screen commands, then asserts on the static state of
 * FileBrowserCanvas, its panels and dialogs, Settings and the current screen. The emulator is
 * started once for the whole class, so every test shares one session and one set of static
 * settings. Each test therefore works in its own folder under /c/. Several tests end by running
 * more commands, so that the settings they changed do not stay in force for later tests.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShellTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
    }

    /**
     * Tests read the left panel afresh on every call, because key presses and restarts act on
     * whatever FileBrowserCanvas.leftPanel currently holds.
     */
    private static ClassIndex left() {
        return FileBrowserCanvas.leftPanel;
    }

    @Test
    public void startShowsTheRootsInBothPanels() throws Exception {
        assertSame(MT.canvas, Emu.current());
        Emu.show(left(), "/");
        assertArrayEquals(new String[] { "c/", "e/" }, left().entries);
    }

    @Test
    public void browsingMovesEntersLeavesAndSharesFolders() throws Exception {
        Emu.dir("b/sub");
        // Forty zero-padded names, f00.txt to f39.txt, keep name order the same as numeric order,
        // and they give the folder more rows than one page so that RIGHT has a page to jump.
        for (int i = 0; i < 40; i++) {
            Emu.write("b/f" + (i < 10 ? "0" : "") + i + ".txt", new byte[0]);
        }
        Emu.show(left(), "/");
        Emu.select("c/");
        Emu.press(Emu.FIRE);
        Emu.select("b/");
        Emu.press(Emu.FIRE);
        assertEquals("/c/b/", left().path);
        // Row 0 is the parent row "...", and the folder sub/ comes before the forty files.
        assertEquals("...", left().entries[0]);
        assertEquals("sub/", left().entries[1]);
        Emu.press(Emu.DOWN);
        assertEquals("sub/", left().selectedName());
        // Straight after the DOWN press needRedraw is still false; the test then waits until
        // something sets it, rather than expecting it at once.
        assertFalse(FileBrowserCanvas.needRedraw);
        Emu.until(() -> FileBrowserCanvas.needRedraw);
        Emu.press(Emu.RIGHT);
        // RIGHT moves down one page from row 1, so the absolute row becomes 1 + linesPerPage, for
        // example 11 when linesPerPage is 10.
        assertEquals(1 + Settings.linesPerPage, left().scrollTop + left().cursorRow);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.UP);
        assertEquals("...", left().selectedName());
        // Holding DOWN must move the cursor past row 2, which a single press from row 0 could not
        // do.
        Emu.hold(Emu.DOWN);
        assertTrue("a held key repeats", left().scrollTop + left().cursorRow > 2);
        Emu.select("sub/");
        Emu.press(Emu.FIRE);
        assertEquals("/c/b/sub/", left().path);
        // Entering sub/ leaves the cursor on the parent row, so FIRE goes back up, and the cursor
        // comes back to the folder that was just left.
        Emu.press(Emu.FIRE);
        assertEquals("/c/b/", left().path);
        assertEquals("sub/", left().selectedName());

        // Holding 5 makes the right panel show the left panel's folder.
        Emu.hold('5');
        assertEquals("/c/b/", FileBrowserCanvas.rightPanel.path);
        Emu.press(Emu.SOFT_RIGHT);
        assertSame(FileBrowserCanvas.rightPanel, FileBrowserCanvas.activePanel());
        Emu.press(Emu.SOFT_RIGHT);
        // The file is created behind the browser, so it only shows up after holding 1 refreshes
        // the listing.
        Emu.write("b/new.txt", new byte[0]);
        Emu.hold('1');
        assertTrue(java.util.Arrays.asList(left().entries).contains("new.txt"));
    }

    @Test
    public void marksAreSetAllClearedAndInvertedButNeverOnTheParentRow() throws Exception {
        Emu.dir("m");
        Emu.write("m/a", new byte[0]);
        Emu.write("m/b", new byte[0]);
        Emu.show(left(), "/c/m/");
        // On the parent row the first 0 press marks nothing; the second press marks "a".
        Emu.press('0');
        assertEquals(0, left().markedCount());
        Emu.press('0');
        assertArrayEquals(new String[] { "a" }, left().selectedNames());
        // POUND inverts the marks, so the only mark moves from a to b.
        Emu.press(Emu.POUND);
        assertArrayEquals(new String[] { "b" }, left().selectedNames());
        Emu.press(Emu.STAR);
        assertArrayEquals(new String[] { "a", "b" }, left().selectedNames());
        // A held STAR clears every mark; with no marks, selectedNames falls back to the cursor's
        // row, which is b here.
        Emu.hold(Emu.STAR);
        assertEquals(0, left().markedCount());
        assertArrayEquals(new String[] { "b" }, left().selectedNames());
    }

    @Test
    public void key2ShowsSizeAndFlagsOfFilesAndFolders() throws Exception {
        Emu.dir("i/d");
        Emu.write("i/d/x", new byte[300]);
        Emu.show(left(), "/c/i/");
        Emu.select("d/");
        // The folder's dialog reports (300), the size of the one file inside it.
        Emu.press('2');
        assertTrue(Emu.text(FileBrowserCanvas.dialog), Emu.text(FileBrowserCanvas.dialog).contains("(300)"));
        Emu.press(Emu.FIRE);
        assertNull(FileBrowserCanvas.dialog);
        // The first FIRE closes the dialog, the next enters d/, and DOWN moves from the parent row
        // onto x.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press('2');
        String info = Emu.text(FileBrowserCanvas.dialog);
        // The dialog starts with the file name and then its folder path, each on its own line, and
        // it contains the flag letter O and the size.
        assertTrue(info, info.startsWith("x\n/c/i/d/\n") && info.contains("O") && info.contains("(300)"));
    }

    @Test
    public void menuMovesOpensSubmenusRunsItemsAndSwallowsTheClosingKey() throws Exception {
        Emu.dir("menu/x");
        Emu.show(left(), "/c/menu/");
        Emu.select("x/");
        Emu.press('1');
        assertTrue(FileBrowserCanvas.showingMenu);
        Emu.press(Emu.SOFT_RIGHT);
        assertFalse(FileBrowserCanvas.showingMenu);
        assertSame("the closing key does not swap panels", left(), FileBrowserCanvas.activePanel());
        // This key sequence walks into a submenu and runs an item; the assertions that follow pin
        // down its effects on themeMode and on the child's selected value.
        Emu.press(Emu.SOFT_LEFT);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertFalse(FileBrowserCanvas.showingMenu);
        assertEquals(1, Settings.themeMode);
        assertEquals(1, FileBrowserCanvas.menu.items[2].children[0].selected);
        assertEquals("the key that ran the item does not open x/", "/c/menu/", left().path);
        // The third top-level item opens a TextScreen, and its back command returns to the canvas.
        Emu.press('1');
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.current() instanceof TextScreen);
        Emu.command("Назад");
        assertSame(MT.canvas, Emu.current());
    }

    @Test
    public void preferencesAreMarkedTakeEffectAndSurviveARestart() throws Exception {
        Emu.dir("p/z");
        Emu.write("p/b.txt", new byte[0]);
        Emu.write("p/a.zip", new byte[0]);
        Emu.write("p/c.java", new byte[0]);
        Emu.show(left(), "/c/p/");
        Emu.run(311);
        assertEquals(6986712, Settings.themeColors[0]);
        Emu.run(322);
        Emu.run(333);
        Emu.run(342);
        Emu.run(353);
        assertEquals("windows-1251", TextCodec.encoding);
        assertArrayEquals(new String[] { "...", "z/", "c.java", "b.txt", "a.zip" }, left().entries);
        Emu.run(314);
        ThemeScreen theme = (ThemeScreen) Emu.current();
        // Only the first line of the theme text, the first color, is replaced with 255; the rest
        // is kept.
        theme.setString("255" + theme.getString().substring(theme.getString().indexOf('\n')));
        Emu.command("ОК");
        assertEquals(255, Settings.themeColors[0]);

        // The restart reloads the saved settings, so every value checked below must have been
        // saved, not just kept in memory.
        Emu.restart();
        assertEquals(255, Settings.themeColors[0]);
        assertEquals(Settings.lineHeight, javax.microedition.lcdui.Font.getFont(0, 0, 0).getHeight() + 1);
        assertEquals("windows-1251", TextCodec.encoding);
        assertEquals("/c/p/", FileBrowserCanvas.leftPanel.path);
        assertArrayEquals(new String[] { "...", "z/", "c.java", "b.txt", "a.zip" }, FileBrowserCanvas.leftPanel.entries);
        // The five choices that were restored show up as the selected values of the five children
        // of menu item 2.
        int[] marks = { 2, 1, 2, 1, 2 };
        for (int k = 0; k < marks.length; k++) {
            assertEquals(marks[k], FileBrowserCanvas.menu.items[2].children[k].selected);
        }
        // A second command from each group is run, and 311 brings the color back to 6986712,
        // before the test ends.
        Emu.run(311);
        Emu.run(323);
        Emu.run(331);
        Emu.run(341);
        Emu.run(352);
    }

    @Test
    public void everyRowOfAPageEndsAboveTheBottomBarAtEachFontSize() throws Exception {
        for (int command = 321; command <= 323; command++) {
            Emu.run(command);
            // the header line, then the page's rows
            assertTrue("font " + command, Settings.lineHeight * (Settings.linesPerPage + 1) <= Settings.screenHeight - Settings.itemHeight);
        }
    }

    @Test
    public void bookmarksAddOpenAndDelete() throws Exception {
        Emu.dir("bm");
        Emu.show(left(), "/c/bm/");
        // Key code -10 brings up the bookmark List.
        Emu.press(-10);
        List list = (List) Emu.current();
        Emu.command("Добавить эту папку");
        // The new bookmark is added as the last row.
        int row = list.size() - 1;
        assertEquals("/c/bm/", list.getString(row));
        Emu.command("Назад");
        Emu.show(left(), "/");
        Emu.press(-10);
        Emu.choose(row);
        assertEquals("/c/bm/", left().path);
        assertSame(MT.canvas, Emu.current());
        Emu.press(-10);
        // The row is selected on the same List object that was captured earlier; this works
        // because the press shows that List again.
        list.setSelectedIndex(row, true);
        Emu.command("Удалить");
        assertEquals(row, list.size());
        // The restart checks that deleting the last bookmark was saved, not just done in memory.
        Emu.restart();
        assertEquals("deleting the last bookmark is saved", 0, Settings.bookmarks.items.size());
    }

    @Test
    public void aThemeFileIsAppliedOnlyWhenConfirmed() throws Exception {
        Emu.dir("t");
        StringBuilder theme = new StringBuilder();
        // The theme file has 34 lines, the numbers 100 to 133, one color per line.
        for (int i = 0; i < 34; i++) {
            theme.append(100 + i).append('\n');
        }
        Emu.write("t/x.mtsk", theme.toString().getBytes("UTF-8"));
        Emu.show(left(), "/c/t/");
        Emu.select("x.mtsk");
        // FIRE opens the theme file and 3 dismisses the prompt; the colors must still be unchanged
        // at this point.
        Emu.press(Emu.FIRE);
        Emu.press('3');
        assertNull(FileBrowserCanvas.dialog);
        assertNotEquals(100, Settings.themeColors[0]);
        // Only after two FIRE presses are the file's first and last values found in themeColors[0]
        // and themeColors[33].
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(100, Settings.themeColors[0]);
        assertEquals(133, Settings.themeColors[33]);
        Emu.run(311);
    }

    /**
     * Makes an all-black RGB PNG of the given size, so that images can be told apart by their
     * width and height.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Reads ImageViewer's private image field from the current screen by reflection; the field is
     * null when a file could not be decoded.
     */
    private static Image shownImage() throws Exception {
        Field image = ImageViewer.class.getDeclaredField("image");
        image.setAccessible(true);
        return (Image) image.get(Emu.current());
    }

    @Test
    public void imageViewerStepsRotatesAndGoesBack() throws Exception {
        Emu.dir("img");
        Emu.write("img/a.png", png(2, 3));
        Emu.write("img/b.png", png(4, 1));
        // Three bytes that are no PNG, so this image cannot be decoded.
        Emu.write("img/c.png", new byte[] { 1, 2, 3 });
        Emu.show(left(), "/c/img/");
        Emu.select("a.png");
        Emu.press(Emu.FIRE);
        assertEquals(3, shownImage().getHeight());
        // DOWN steps to b.png (4 by 1); UP goes back, and LEFT rotates a.png so that its width
        // becomes 3.
        Emu.press(Emu.DOWN);
        assertEquals(4, shownImage().getWidth());
        Emu.press(Emu.UP);
        Emu.press(Emu.LEFT);
        assertEquals(3, shownImage().getWidth());
        // UP from a.png reaches c.png, the only file with no image, so stepping wraps around.
        Emu.press(Emu.UP);
        assertNull(shownImage());
        ImageViewer viewer = (ImageViewer) Emu.current();
        // Both rotate keys are sent while no image is shown; the test only checks that they are
        // handled without failing.
        Emu.sync(() -> {
            viewer.keyPressed(Emu.LEFT);
            viewer.keyPressed(Emu.RIGHT);
            return null;
        });
        Emu.press(Emu.DOWN);
        // DOWN wraps round to a.png, whose height is 3 again, so the earlier rotation was not
        // kept.
        assertEquals(3, shownImage().getHeight());
        Emu.press(Emu.SOFT_RIGHT);
        assertSame(MT.canvas, Emu.current());
        assertEquals("a.png", left().selectedName());
    }

    @Test
    public void aboutAndMemoryReport() throws Exception {
        Emu.dir("mem");
        Emu.sync(() -> {
            // Command 6 is handled directly on the menu and opens a TextScreen whose first item
            // has text.
            FileBrowserCanvas.menu.handleCommand(6);
            return null;
        });
        assertTrue(((javax.microedition.lcdui.StringItem) ((TextScreen) Emu.current()).get(0)).getText().length() > 0);
        Emu.command("Назад");
        Emu.run(25);
        // Command 25 builds its report in the background, so the test waits for the message and
        // for dialogState 9.
        Emu.until(() -> FileBrowserCanvas.message != null && FileBrowserCanvas.dialogState == 9);
        TextPanel report = FileBrowserCanvas.message;
        assertTrue(Emu.text(report).contains(Settings.stringTable[33]));
        // FIRE replaces the report with a new message, and 0 dismisses it.
        Emu.press(Emu.FIRE);
        assertNotNull(FileBrowserCanvas.message);
        assertNotSame(report, FileBrowserCanvas.message);
        Emu.press('0');
        assertNull(FileBrowserCanvas.message);
    }
}
