import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The class editor's text view of a method's code or of a .i file.
 */
public final class FileEditor {
    public Display display;
    public TextViewer textView;
    public Displayable browser;
    public Displayable returnScreen;

    public final String getText() {
        return ""; // TODO #3
    }
}
