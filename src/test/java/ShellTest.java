import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShellTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
    }

    @Test
    public void startShowsTheRootsInBothPanels() throws Exception {
        assertEquals("/", FileBrowserCanvas.leftPanel.path);
        assertArrayEquals(new String[] { "c/", "e/" }, FileBrowserCanvas.leftPanel.entries);
        assertArrayEquals(new String[] { "c/", "e/" }, FileBrowserCanvas.rightPanel.entries);
        Emu.dir("a");
        Emu.show(FileBrowserCanvas.leftPanel, "/");
        Emu.press(Emu.FIRE);
        assertEquals("/c/", FileBrowserCanvas.leftPanel.path);
        Emu.select("a/");
        Emu.press(Emu.FIRE);
        assertEquals("/c/a/", FileBrowserCanvas.leftPanel.path);
        Emu.hold(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals("/c/", FileBrowserCanvas.leftPanel.path);
        assertEquals("a/", FileBrowserCanvas.leftPanel.selectedName());
    }
}
