/*
 * Drives the file manager's copy, move, delete, new-folder, rename and file-type features through
 * keys on the emulated canvas, then checks the results on the emulator's disk and in the panels'
 * entry arrays. Each test builds a fresh c/name/ through panels, with src/ in the left, active
 * panel and dst/ in the right one. It marks entries by selecting them and pressing key 0. It then
 * waits on FileBrowserCanvas.message and dialogState to see a job end or a prompt appear. All
 * tests share one emulator and static canvas state, so each relies on Emu.dir to clear dialogs and
 * make the left panel active again.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Copy, move, delete, new folder, rename and the file type lists, worked by keys on the canvas.
 */
public class FileOpsTest {
    /**
     * Emu.start returns at once if another test class in this JVM has already started the
     * emulator.
     */
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
    }

    /** c/name/src/ in the left (active) panel and c/name/dst/ in the right one, with these files. */
    private static void panels(String name, String... files) throws Exception {
        // Emu.dir first deletes any earlier c/name/, so files left by a former test with the same
        // name cannot change the listings checked below.
        Emu.dir(name);
        Emu.file(name + "/dst").mkdirs();
        Emu.file(name + "/src").mkdirs();
        for (String f : files) {
            // Each file's content is its own relative path, e.g. "src/a.txt", so the text of a
            // target file shows which source last wrote it.
            Emu.write(name + "/" + f, f.getBytes());
        }
        // show also drops any archive view and resets cursor and scroll, so every test starts at
        // row 0 of a plain folder.
        Emu.show(FileBrowserCanvas.leftPanel, "/c/" + name + "/src/");
        Emu.show(FileBrowserCanvas.rightPanel, "/c/" + name + "/dst/");
    }

    private static void mark(String... names) throws Exception {
        // Folder names need their trailing slash, as in "d/", because select matches the name as
        // the panel lists it.
        for (String n : names) {
            Emu.select(n);
            Emu.press('0');
        }
    }

    /** Waits until the running job has ended, and returns whether it ended without a message. */
    private static boolean finished() throws Exception {
        // A message that stays up with dialogState 0 also ends the wait, and then the method
        // returns false, so a job ending with a notice counts as not finished cleanly.
        Emu.until(() -> FileBrowserCanvas.message == null || FileBrowserCanvas.dialogState == 0);
        return FileBrowserCanvas.message == null;
    }

    /** Waits for a new prompt about an existing target and answers it with key k. */
    private static void answer(char k) throws Exception {
        // The doc comment's "new prompt" rests on selectedOption being 0 as well as dialogState
        // being 4.
        Emu.until(() -> FileBrowserCanvas.dialogState == 4 && ArchiveTool.selectedOption == 0);
        Emu.press(k);
    }

    private static String text(String rel) throws Exception {
        // Decodes with the platform charset; the fixture contents are plain ASCII paths.
        return new String(Emu.read(rel));
    }

    @Test
    public void copiesTheSelectedFileThenMarkedEntriesWithFolders() throws Exception {
        // With nothing marked, key 5 then FIRE copies only the entry under the cursor.
        panels("cp", "src/a.txt", "src/b.txt", "src/d/e/f.txt");
        Emu.select("a.txt");
        Emu.press('5');
        Emu.press(Emu.FIRE);
        assertTrue(finished());
        assertEquals("src/a.txt", text("cp/dst/a.txt"));
        // Only a.txt was selected, so b.txt must not have followed it.
        assertFalse(Emu.file("cp/dst/b.txt").exists());
        mark("b.txt", "d/");
        Emu.press('5');
        // SOFT_LEFT confirms the dialog just as FIRE did for the first copy.
        Emu.press(Emu.SOFT_LEFT);
        assertTrue(finished());
        assertEquals("src/d/e/f.txt", text("cp/dst/d/e/f.txt"));
        // Copy keeps every source, down to the nested d/e/f.txt.
        assertTrue(Emu.file("cp/dst/b.txt").exists() && Emu.file("cp/src/d/e/f.txt").exists());
        // The right panel was reloaded after the job: "..." first, then folders, then files.
        assertArrayEquals(new String[] { "...", "d/", "a.txt", "b.txt" }, FileBrowserCanvas.rightPanel.entries);
    }

    @Test
    public void copyAndMoveAreRefusedForTheSameFolderTheRootsOrAFolderInsideTheSource() throws Exception {
        // The cursor is on d/, and both panels then show src/, so the source and target folders
        // are the same.
        panels("rf", "src/d/f.txt");
        Emu.select("d/");
        Emu.show(FileBrowserCanvas.rightPanel, "/c/rf/src/");
        // Both keys are refused the same way: a message with no dialog, which FIRE dismisses
        // before the next key.
        for (char key : new char[] { '5', '6' }) {
            Emu.press(key);
            assertTrue(FileBrowserCanvas.message != null && FileBrowserCanvas.dialog == null);
            Emu.press(Emu.FIRE);
        }
        // "/" is the list of roots, and a copy there is also refused up front.
        Emu.show(FileBrowserCanvas.rightPanel, "/");
        Emu.press('5');
        assertTrue(FileBrowserCanvas.message != null && FileBrowserCanvas.dialog == null);
        Emu.press(Emu.FIRE);
        // Moving d/ into its own child folder passes the first checks, but the job ends with a
        // message and d/ still holds f.txt.
        Emu.show(FileBrowserCanvas.rightPanel, "/c/rf/src/d/");
        Emu.press('6');
        Emu.press(Emu.FIRE);
        assertFalse(finished());
        assertArrayEquals(new String[] { "f.txt" }, Emu.file("rf/src/d").list());
    }

    @Test
    public void moveLeavesNoSources() throws Exception {
        panels("mv", "src/a.txt", "src/d/e/f.txt");
        mark("a.txt", "d/");
        Emu.press('6');
        Emu.press(Emu.FIRE);
        assertTrue(finished());
        assertEquals("src/d/e/f.txt", text("mv/dst/d/e/f.txt"));
        assertTrue(Emu.file("mv/dst/a.txt").exists());
        // After the move src/ is empty on disk, including the folder d/ with its subfolder e/.
        assertArrayEquals(new String[0], Emu.file("mv/src").list());
        assertArrayEquals(new String[] { "..." }, FileBrowserCanvas.leftPanel.entries);
    }

    @Test
    public void theFourAnswersForExistingTargets() throws Exception {
        // Worked answers: "12" overwrites f1 with key 1 and skips f2 with key 2, giving "src/f1
        // dst/f2"; key 3 overwrites both and key 4 keeps both.
        panels("ow", "src/f1", "src/f2", "dst/f1", "dst/f2");
        String[] answers = { "12", "3", "4" };
        String[] expected = { "src/f1 dst/f2", "src/f1 src/f2", "dst/f1 dst/f2" };
        for (int i = 0; i < answers.length; i++) {
            // The targets are rewritten each round, so every round meets two existing targets with
            // their original text.
            Emu.write("ow/dst/f1", "dst/f1".getBytes());
            Emu.write("ow/dst/f2", "dst/f2".getBytes());
            mark("f1", "f2");
            Emu.press('5');
            Emu.press(Emu.FIRE);
            for (char k : answers[i].toCharArray()) {
                answer(k);
            }
            assertTrue(finished());
            assertEquals(expected[i], text("ow/dst/f1") + " " + text("ow/dst/f2"));
        }
        // A move that skips a file keeps it and its folder in the source.
        Emu.write("ow/src/d/g", "src/g".getBytes());
        Emu.write("ow/src/d/h", "src/h".getBytes());
        Emu.write("ow/dst/d/g", "dst/g".getBytes());
        // The left panel is shown again so the new folder d/ is listed and can be selected.
        Emu.show(FileBrowserCanvas.leftPanel, "/c/ow/src/");
        Emu.select("d/");
        Emu.press('6');
        Emu.press(Emu.FIRE);
        // Skipping g leaves dst/d/g unchanged and g still in src/d, while h is moved.
        answer('2');
        assertTrue(finished());
        assertArrayEquals(new String[] { "g" }, Emu.file("ow/src/d").list());
        assertEquals("dst/g src/h", text("ow/dst/d/g") + " " + text("ow/dst/d/h"));
    }

    @Test
    public void cancelStopsBeforeTheNextFile() throws Exception {
        panels("cn", "src/f1", "src/f2", "dst/f1");
        mark("f1", "f2");
        Emu.press('5');
        Emu.press(Emu.FIRE);
        // dst/f1 exists, so the job stops at the overwrite prompt for f1 before touching f2.
        Emu.until(() -> FileBrowserCanvas.dialogState == 4);
        // cancelled is set on the event thread while the prompt is open; answering 1 afterwards
        // still overwrites f1, and the job stops before f2.
        Emu.sync(() -> FileBrowserCanvas.cancelled = true);
        Emu.press('1');
        assertTrue(finished());
        assertEquals("src/f1", text("cn/dst/f1"));
        assertFalse(Emu.file("cn/dst/f2").exists());
    }

    @Test
    public void deleteFilesFoldersAndMarkedEntriesAndAnotherKeyCancels() throws Exception {
        panels("dl", "src/a.txt", "src/b.txt", "src/d/e/f.txt");
        Emu.select("a.txt");
        // Key 8 asks for confirmation; DOWN is not a confirming key, so the dialog closes and the
        // file stays.
        Emu.press('8');
        Emu.press(Emu.DOWN);
        assertTrue(FileBrowserCanvas.dialog == null && Emu.file("dl/src/a.txt").exists());
        Emu.select("a.txt");
        // CLEAR starts the same delete, and FIRE confirms it.
        Emu.press(Emu.CLEAR);
        Emu.press(Emu.FIRE);
        assertTrue(finished());
        assertFalse(Emu.file("dl/src/a.txt").exists());
        mark("b.txt", "d/");
        Emu.press('8');
        Emu.press(Emu.SOFT_LEFT);
        assertTrue(finished());
        // Marked b.txt and the folder d/ with its nested files are all gone.
        assertArrayEquals(new String[0], Emu.file("dl/src").list());
        assertArrayEquals(new String[] { "..." }, FileBrowserCanvas.leftPanel.entries);
    }

    @Test
    public void newFolderAndAnExistingName() throws Exception {
        panels("nf");
        // The first round creates new/, and the second meets the existing name and returns to the
        // canvas with a message and dialogState 0.
        for (int i = 0; i < 2; i++) {
            Emu.press('7');
            Emu.type(0, "new");
            Emu.command("ОК");
            assertSame(MT.canvas, Emu.current());
        }
        assertTrue(Emu.file("nf/src/new").isDirectory());
        assertEquals("new/", FileBrowserCanvas.leftPanel.selectedName());
        assertTrue(FileBrowserCanvas.message != null && FileBrowserCanvas.dialogState == 0);
    }

    @Test
    public void renameOneEntryAndMarkedOnesByPattern() throws Exception {
        panels("rn", "src/a.txt", "src/b.txt", "src/x.jar", "src/y.jar", "src/y_old.jar");
        Emu.select("a.txt");
        // Hold keeps key 6 down for 700 ms, a long press, which opens rename instead of move.
        Emu.hold('6');
        Emu.type(0, "c.txt");
        Emu.command("ОК");
        assertTrue(Emu.file("rn/src/c.txt").exists() && !Emu.file("rn/src/a.txt").exists());
        assertEquals("c.txt", FileBrowserCanvas.leftPanel.selectedName());
        // An existing name is refused, not replaced.
        Emu.hold('6');
        Emu.type(0, "b.txt");
        Emu.command("ОК");
        // The rename to the existing name b.txt is refused: c.txt keeps its name and b.txt keeps
        // its text.
        assertTrue(FileBrowserCanvas.message != null && Emu.file("rn/src/c.txt").exists());
        assertEquals("src/b.txt", text("rn/src/b.txt"));
        // FIRE closes the refusal message before the entries are marked.
        Emu.press(Emu.FIRE);
        mark("x.jar", "y.jar");
        Emu.hold('6');
        // Worked pattern: x.jar becomes x_old.jar, while y.jar would become y_old.jar, which
        // already exists, so y.jar stays.
        Emu.type(0, "[Q]_old.[H]");
        Emu.command("ОК");
        // The batch ends with a message and no dialog because one of the names was refused.
        Emu.until(() -> FileBrowserCanvas.message != null && FileBrowserCanvas.dialogState == 0);
        assertTrue(Emu.file("rn/src/x_old.jar").exists() && Emu.file("rn/src/y.jar").exists());
        assertEquals("src/y_old.jar", text("rn/src/y_old.jar"));
    }

    @Test
    public void fileTypesAfterOkAndAfterARestart() throws Exception {
        panels("ft");
        // A real PNG under an extension that the image list does not know at first, so only the
        // edited list can make FIRE open it as an image.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(Emu.file("ft/src"), "p.qqq"));
        Emu.show(FileBrowserCanvas.leftPanel, "/c/ft/src/");
        // Menu → Preferences → File types (the menu's keys are not this test's subject).
        Emu.run(36);
        // The second text field of the file-types form holds the image extensions.
        Emu.type(1, ".png .qqq");
        Emu.command("ОК");
        Emu.select("p.qqq");
        Emu.press(Emu.FIRE);
        assertTrue(Emu.current() instanceof ImageViewer);
        // restart builds a new settings store and canvas, so the asserts below read the list as
        // loaded back from the saved record.
        Emu.restart();
        assertEquals(".png .qqq", Settings.imageExtensions.text);
        // The archive list still matches .zip, so editing the image list left the archive list
        // unchanged.
        assertTrue(Settings.imageExtensions.matches(".qqq") && Settings.archiveExtensions.matches(".zip"));
    }
}
