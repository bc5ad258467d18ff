import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Shows a text, such as the help, with a Back command to the file manager.
 */
public final class TextScreen extends Form implements CommandListener {
    public TextScreen(String text) {
        super(null);
        append(text);
        addCommand(new Command(Settings.stringTable[60], Command.BACK, 0));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        MT.display.setCurrent(MT.canvas);
    }
}
