/*
 * Builds a form for the active panel's selected or marked entries: their names, their summed size
 * and three attribute boxes (readable, writable, hidden). The constructor reads every entry once
 * and then makes the form current. If any read fails, it shows an error message on the file
 * manager canvas instead and the form never appears. OK writes the three checked states to each
 * entry in turn and reloads the panel. Back only returns to the canvas.
 */
import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Names, total size and attributes of the selected or marked entries. OK sets the attributes on
 * every one of them.
 */
public final class PropertiesScreen extends Form implements CommandListener {
    private ClassIndex panel;
    private String[] names;
    private ChoiceGroup attributes;
    private Command okCommand;

    public PropertiesScreen() {
        super(Settings.stringTable[0]);
        panel = FileBrowserCanvas.activePanel();
        names = panel.selectedNames();
        StringBuffer list = new StringBuffer();
        long size = 0;
        // The boxes start with the first entry's attributes.
        boolean[] flags = new boolean[3];
        try {
            for (int i = 0; i < names.length; i++) {
                FileConnection connection = FileUtil.openFile(panel.path + names[i]);
                // Names ending in "/" are folders, counted with directorySize(true) so everything
                // under them is included; plain files add fileSize().
                size += names[i].endsWith("/") ? connection.directorySize(true) : connection.fileSize();
                if (i == 0) {
                    flags[0] = connection.canRead();
                    flags[1] = connection.canWrite();
                    flags[2] = connection.isHidden();
                }
                connection.close();
                list.append(names[i]).append("\n");
            }
        } catch (IOException e) {
            // Returning here leaves the form without items or commands and never current, so only
            // the canvas with the error is seen.
            showError(e);
            return;
        }
        append(list.toString());
        // The readable size is followed by the exact byte count in parentheses.
        append(new StringItem(Settings.stringTable[72], FileUtil.formatBytes(size) + "(" + size + ")"));
        attributes = new ChoiceGroup(Settings.stringTable[73], Choice.MULTIPLE, new String[] { Settings.stringTable[74],
                Settings.stringTable[75], Settings.stringTable[76] }, null);
        attributes.setSelectedFlags(flags);
        append(attributes);
        addCommand(okCommand = new Command(Settings.stringTable[82], Command.OK, 0));
        addCommand(new Command(Settings.stringTable[83], Command.BACK, 0));
        setCommandListener(this);
        MT.display.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The canvas goes back first, so an error from the loop is shown and repainted on it.
        MT.display.setCurrent(MT.canvas);
        if (command == okCommand) {
            try {
                // A failure stops at that entry: earlier entries keep their new attributes and
                // later ones stay unchanged.
                for (int i = 0; i < names.length; i++) {
                    FileConnection connection = FileUtil.openFile(panel.path + names[i]);
                    connection.setReadable(attributes.isSelected(0));
                    connection.setWritable(attributes.isSelected(1));
                    connection.setHidden(attributes.isSelected(2));
                    connection.close();
                }
            } catch (IOException e) {
                showError(e);
            }
            // The reload runs after a failure too, so the panel shows whatever changes were made.
            panel.reload();
        }
        MT.canvas.repaint();
    }

    private static void showError(IOException e) {
        FileBrowserCanvas.dialogState = 0;
        FileBrowserCanvas.message = new TextPanel(Settings.stringTable[38] + "\n" + e.toString(), true);
        MT.canvas.repaint();
    }
}
