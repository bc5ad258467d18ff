import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The class editor's text view of a method's code or of a .i file.
 */
public final class FileEditor implements CommandListener {
    public Display display;
    public TextViewer textView;
    public Displayable browser;
    public Displayable returnScreen;
    private String fileName;
    private Command saveCommand;

    /**
     * The view of the text with Back to returnScreen, and Save when fileName (such as "main.i")
     * is given, which writes the text under that name into the active panel's folder. The picker
     * of .i files returns to returnScreen as well. Nothing is shown yet: the caller, or
     * FileLoader, makes textView current.
     */
    public FileEditor(Display display, String text, String fileName, Displayable returnScreen) {
        this.display = display;
        this.fileName = fileName;
        this.returnScreen = returnScreen;
        browser = returnScreen;
        textView = new TextViewer(text);
        textView.addCommand(new Command(Settings.stringTable[60], Command.BACK, 0));
        if (fileName != null) {
            textView.addCommand(saveCommand = new Command(Settings.stringTable[77], Command.SCREEN, 0));
        }
        textView.setCommandListener(this);
    }

    public final String getText() {
        return textView.text;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            // SaveFileTask shows returnScreen when the text is saved.
            new Thread(new SaveFileTask(this, FileBrowserCanvas.activePanel().path + fileName)).start();
        } else {
            display.setCurrent(returnScreen);
        }
    }
}
