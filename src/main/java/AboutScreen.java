import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Renames the selected entry or folder of the active panel's archive: a form asks for the new
 * name, then the archive is rewritten with it and re-opened.
 */
public final class AboutScreen implements Runnable, CommandListener {
    private ClassIndex panel;
    private TextField nameField;
    private String oldName;
    private String newName;

    public AboutScreen() {
        panel = FileBrowserCanvas.activePanel();
        oldName = panel.selectedName();
        if (oldName.equals("...")) {
            return;
        }
        // A folder is edited without its trailing "/", which the new name gets back.
        boolean folder = oldName.endsWith("/");
        Form form = new Form(Settings.stringTable[118]);
        form.append(nameField = new TextField(Settings.stringTable[126],
                folder ? oldName.substring(0, oldName.length() - 1) : oldName, 256, TextField.ANY));
        form.addCommand(new Command(Settings.stringTable[60], Command.BACK, 2));
        // Told apart by priority: 1 is OK, anything else Back.
        form.addCommand(new Command(Settings.stringTable[82], Command.OK, 1));
        form.setCommandListener(this);
        MT.display.setCurrent(form);
    }

    public final void commandAction(Command cmd, Displayable screen) {
        MT.display.setCurrent(MT.canvas);
        // An empty name ignores OK.
        if (cmd.getPriority() == 1 && nameField.size() > 0) {
            newName = nameField.getString() + (oldName.endsWith("/") ? "/" : "");
            new Thread(this).start();
        }
    }

    public final void run() {
        ClassFileStore store = CopyDialog.begin(panel);
        try {
            CopyDialog.open(store, panel);
            store.renamePath(panel.archivePath + oldName, panel.archivePath + newName);
            // The re-opened listing puts the cursor on fileName.
            panel.fileName = newName;
            CopyDialog.finish(store, panel);
        } catch (Exception e) {
            CopyDialog.fail(store, panel, e);
        }
    }
}
