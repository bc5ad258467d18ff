/*
 * Shows Settings.customTheme in a text box of up to 4000 characters; OK parses the text into theme
 * colours, stores it, switches to theme mode 2, marks the matching menu choice, saves the settings
 * and refreshes both panels, and either command ends on the main canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits the custom theme: one decimal colour a line. OK applies and keeps it as the chosen theme.
 */
public final class ThemeScreen extends TextBox implements CommandListener {
    private Command okCommand;

    public ThemeScreen() {
        super(Settings.stringTable[18], Settings.customTheme, 4000, TextField.ANY);
        // Kept in a field because commandAction compares commands by identity; any other command,
        // such as Back, only returns.
        addCommand(okCommand = new Command(Settings.stringTable[82], Command.OK, 0));
        addCommand(new Command(Settings.stringTable[60], Command.BACK, 0));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            Settings.parseThemeColors(getString());
            Settings.customTheme = getString();
            Settings.themeMode = 2;
            FileBrowserCanvas.menu.items[2].children[0].setSelected(2);
            Settings.saveSettings();
            FileBrowserCanvas.leftPanel.refreshView();
            FileBrowserCanvas.rightPanel.refreshView();
        }
        MT.display.setCurrent(MT.canvas);
    }
}
