import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The list of the panel's actions on the selected entry; each opens the screen of its key or menu
 * item.
 */
public final class FileActionScreen extends List implements CommandListener {
    public FileActionScreen() {
        super(FileBrowserCanvas.activePanel().selectedName(), List.IMPLICIT);
        append(Settings.stringTable[118], null);
        append(Settings.stringTable[71], null);
        append(Settings.stringTable[0], null);
        addCommand(new Command(Settings.stringTable[60], Command.BACK, 0));
        setCommandListener(this);
        MT.display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        MT.display.setCurrent(MT.canvas);
        if (command == List.SELECT_COMMAND) {
            switch (getSelectedIndex()) {
                case 0:
                    // long 6
                    new TransferContext(1);
                    break;
                case 1:
                    // key 7
                    new TransferContext(0);
                    break;
                default:
                    // File → Properties, refused there on "..." with nothing marked.
                    MT.canvas.runCommand(11);
                    break;
            }
        }
    }
}
