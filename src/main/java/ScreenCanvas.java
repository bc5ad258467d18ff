import javax.microedition.lcdui.Canvas;

/**
 * Turns raw key events into the handlers of the file manager: a press, then either a short press
 * (the key released before the hold time) or a long press (the key still held after it).
 */
public abstract class ScreenCanvas extends Canvas {
    private static final long HOLD_TIME = 500;
    /**
     * Action number of the key that is down, taken at the press: the emulator releases a shifted
     * key such as "*" with another key code.
     */
    private int heldCode;
    /**
     * Counts presses, so a hold timer left from an earlier press does nothing.
     */
    private int pressCount;
    private boolean keyDown;
    private boolean longPress;

    protected abstract void handleKeyPress(int code);

    protected abstract void handleAction(int code);

    protected abstract void handleLongPress(int code);

    protected abstract void onShown();

    protected void keyPressed(int keyCode) {
        final int press;
        synchronized (this) {
            heldCode = ClassFileStore.mapCode(keyCode);
            press = ++pressCount;
            keyDown = true;
            longPress = false;
        }
        handleKeyPress(heldCode);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(HOLD_TIME);
                } catch (InterruptedException e) {
                }
                holdExpired(press);
            }
        }.start();
    }

    protected void keyReleased(int keyCode) {
        boolean shortPress;
        synchronized (this) {
            // A key pressed on another screen and released here, after it showed this canvas, is no
            // press of the canvas.
            shortPress = keyDown && !longPress;
            keyDown = false;
        }
        onShown();
        if (shortPress) {
            handleAction(heldCode);
        }
    }

    protected void showNotify() {
        // A menu item that opened another screen left its key release there, not here.
        FileBrowserCanvas.ignoreNextKey = false;
        onShown();
    }

    private void holdExpired(int press) {
        synchronized (this) {
            if (!keyDown || press != pressCount) {
                return;
            }
            longPress = true;
        }
        handleLongPress(heldCode);
    }
}
