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
    }
}
