import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a text wrapped to the screen.
 */
public final class TextViewer extends Canvas {
    public TextViewer() {
        // TODO #3
    }

    public final void setText(String text) {
        // TODO #3
    }

    protected final void paint(Graphics g) {
        // TODO #3
    }
}
