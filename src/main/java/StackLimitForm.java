/*
 * Both fields start with the values passed in. On Select they are parsed and written through owner
 * to the selected method; Back returns to owner.methodList without writing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits the MaxStack and MaxLocals values of method owner.methodIndex in owner.classFile.
 */
final class StackLimitForm extends Form implements CommandListener {
    private Command backCommand;
    private Command selectCommand;
    private TextField maxStackField;
    private TextField maxLocalsField;
    /**
     * State shared with the caller: classFile and methodIndex pick the method, display and
     * methodList are where control returns, and dialogOpen is cleared after a successful save.
     */
    private final BrowserState owner;

    StackLimitForm(BrowserState browserState, int maxStack, int maxLocals) {
        super("Макс. стек");
        owner = browserState;
        backCommand = new Command("Назад", Command.BACK, 0);
        selectCommand = new Command("Выбор", Command.OK, 0);
        maxStackField = new TextField("MaxStack:", maxStack + "", 500, TextField.NUMERIC);
        maxLocalsField = new TextField("MaxLocals:", maxLocals + "", 500, TextField.NUMERIC);
        append(maxStackField);
        append(maxLocalsField);
        addCommand(selectCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == selectCommand) {
            try {
                // MaxStack is stored before MaxLocals is parsed, so a bad second field leaves the
                // first value already written. Any exception, such as a NumberFormatException from
                // an empty field, is swallowed and the form stays open.
                owner.classFile.setMaxStack(owner.methodIndex,
                        Integer.parseInt(maxStackField.getString()));
                owner.classFile.setMaxLocals(owner.methodIndex,
                        Integer.parseInt(maxLocalsField.getString()));
                owner.dialogOpen = false;
                owner.display.setCurrent(owner.methodList);
            } catch (Exception exception) {
            }
        } else if (command == backCommand) {
            // Back changes nothing and leaves dialogOpen as it was.
            owner.display.setCurrent(owner.methodList);
        }
    }
}
