/*
 * Full-screen menu canvas that fills in the hooks of BaseCanvas, keeping its redraw and menu flags
 * in static fields of FileBrowserCanvas.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends BaseCanvas {

    public MenuCanvas(MenuItem[] items) {
        super(Settings.screenWidth, Settings.screenHeight);
        this.items = items;
    }

    protected final void setNeedRedraw(boolean needRedraw) {
        FileBrowserCanvas.needRedraw = needRedraw;
    }

    /**
     * Actions 5 and 6 open text screens for the help text and the embedded text; every other
     * action goes to MT.canvas.runCommand. System.gc runs after each action.
     */
    protected final void handleCommand(int action) {
        if (action == 5) {
            MT.display.setCurrent(new TextScreen(Settings.readHelpText()));
        } else if (action == 6) {
            MT.display.setCurrent(new TextScreen(Settings.getEmbeddedText()));
        } else {
            MT.canvas.runCommand(action);
        }
        System.gc();
    }

    /**
     * x is unused: the gradient spans from 0 to right and from y - 1 to y + height - 1.
     */
    protected final void paintBackground(Graphics graphics, int x, int y, int right, int height) {
        GraphicsUtil.drawGradientPanel(graphics, 0, y - 1, right, y + height - 1);
    }

    protected final void closeMenu() {
        FileBrowserCanvas.showingMenu = false;
        FileBrowserCanvas.ignoreNextKey = true;
    }

    public final void paintContent(Graphics graphics, int x, int y) {
        setColors(Settings.themeColors[11], Settings.themeColors[12], Settings.themeColors[10]);
        drawItems(graphics, x, y);
    }
}
