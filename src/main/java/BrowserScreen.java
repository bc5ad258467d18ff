import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The search results: the paths found below the start path.
 */
public final class BrowserScreen extends Canvas {
    public StringList entries = new StringList();
    boolean animating;
    Image[] frames;
    int frameIndex;
    long lastTouch;

    public BrowserScreen(String startPath) {
        // TODO #3
    }

    public final void addEntry(String path) {
        entries.add(path);
    }

    public final void refresh() {
        // TODO #3
    }

    protected final void paint(Graphics g) {
        // TODO #3
    }
}
