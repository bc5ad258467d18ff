/*
 * Builds one form for three jobs chosen by mode: create a folder, rename an entry, or edit the
 * three extension lists. The constructor fills the form and shows it. commandAction first returns
 * to the canvas. On OK it then does one of three things: updates and saves the lists, hands a
 * marked rename to a BulkCopyTask thread, or does a single create or rename in the panel captured
 * at construction. A failure is reported through FileBrowserCanvas.message, and the panel is
 * reloaded and the entry reselected afterwards.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * New folder (mode 0), rename (mode 1) and the file type lists (mode 2). A rename with marked
 * entries renames them all by the [Q]/[H] pattern in the field, through BulkCopyTask.
 */
public final class TransferContext extends Form implements CommandListener {
    ClassIndex panel;
    TextField patternField;
    private int mode;
    // Mode 2: patternField holds the archive extensions, these two the image and text ones.
    private TextField imageField;
    private TextField textField;

    public TransferContext(int mode) {
        super(null);
        this.mode = mode;
        // Captured once, so OK acts on the panel that was active when the form opened.
        panel = FileBrowserCanvas.activePanel();
        if (mode == 0) {
            setTitle(Settings.stringTable[89]);
            patternField = new TextField(null, "", 256, TextField.ANY);
        } else if (mode == 1) {
            setTitle(Settings.stringTable[118]);
            // The marked count here only picks the field's content; commandAction checks it again
            // when OK is pressed.
            if (panel.markedCount() > 0) {
                patternField = new TextField(Settings.stringTable[111], "[Q].[H]", 256, TextField.ANY);
            } else {
                // A folder's name is shown without its "/".
                String name = panel.selectedName();
                patternField = new TextField(null, name.endsWith("/") ? name.substring(0, name.length() - 1) : name,
                        256, TextField.ANY);
            }
        } else {
            setTitle(Settings.stringTable[24]);
            patternField = new TextField(Settings.stringTable[112], Settings.archiveExtensions.text, 256, TextField.ANY);
            imageField = new TextField(Settings.stringTable[113], Settings.imageExtensions.text, 256, TextField.ANY);
            textField = new TextField(Settings.stringTable[114], Settings.textExtensions.text, 256, TextField.ANY);
        }
        append(patternField);
        if (mode == 2) {
            append(imageField);
            append(textField);
        }
        // commandAction tells the commands apart by priority: 1 means OK and anything else Back.
        addCommand(new Command(Settings.stringTable[60], Command.BACK, 2));
        addCommand(new Command(Settings.stringTable[82], Command.OK, 1));
        setCommandListener(this);
        MT.display.setCurrent(this);
    }

    public final void commandAction(Command cmd, Displayable screen) {
        // Done before anything else, so every path, Back included, leaves the form.
        MT.display.setCurrent(MT.canvas);
        if (cmd.getPriority() != 1) {
            return;
        }
        if (mode == 2) {
            Settings.archiveExtensions.setText(patternField.getString());
            // Each list is parsed right after its text is set, so the new extensions are in use
            // before the settings are saved.
            Settings.archiveExtensions.parse();
            Settings.imageExtensions.setText(imageField.getString());
            Settings.imageExtensions.parse();
            Settings.textExtensions.setText(textField.getString());
            Settings.textExtensions.parse();
            Settings.saveSettings();
            return;
        }
        if (mode == 1 && panel.markedCount() > 0) {
            // The form itself is handed to the task, which runs on its own thread; nothing is
            // reloaded here.
            new Thread(new BulkCopyTask(this)).start();
            return;
        }
        String name = patternField.getString();
        String oldName = panel.selectedName();
        String error = null;
        try {
            // makeDirectory accepts an existing folder and renameFile may replace a file, so an
            // existing name is refused here.
            if (FileUtil.fileExists(panel.path + name)) {
                error = Settings.stringTable[115];
            } else if (mode == 0) {
                FileUtil.makeDirectory(panel.path + name + "/");
                // The trailing slash makes the later select match the folder's listed name, e.g.
                // typing new selects new/.
                name += "/";
            } else {
                // renameFile gets the new bare name, not a full path; renaming folder docs/ to
                // notes then selects notes/.
                FileUtil.renameFile(panel.path + oldName, name);
                if (oldName.endsWith("/")) {
                    name += "/";
                }
            }
        } catch (IOException e) {
            error = e.toString();
        }
        if (error != null) {
            // Mode 0 and mode 1 use different headings; the text is heading, name and error on
            // three lines.
            FileBrowserCanvas.message = new TextPanel(Settings.stringTable[mode == 0 ? 63 : 116] + "\n" + name + "\n"
                    + error, true);
            FileBrowserCanvas.dialogState = 0;
        }
        // Runs after errors too, so the listing shows whatever did happen; for folders select
        // receives the name with its slash.
        panel.reload();
        panel.select(name);
        (panel == FileBrowserCanvas.leftPanel ? FileBrowserCanvas.rightPanel : FileBrowserCanvas.leftPanel).refresh();
        MT.canvas.repaint();
    }
}
