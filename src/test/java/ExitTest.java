/*
 * Presses key 1, six DOWNs and FIRE, then waits until the bridge's current MIDlet is no longer
 * MT.instance.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emu.start();
        Emu.press('1');
        for (int i = 0; i < 6; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        Emu.until(() -> MIDletBridge.getCurrentMIDlet() != MT.instance);
    }
}
