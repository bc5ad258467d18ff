import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits one entry of a method's exception table, or adds one.
 */
final class ExceptionForm extends Form implements CommandListener {
    private final ExceptionListForm list;
    /** The entry edited, {start pc, end pc, handler pc, catch type index}; null for a new one. */
    private final int[] entry;
    private final TextField[] fields = new TextField[4];
    private final Command okCommand = new Command("Выбор", Command.OK, 0);
    private final Command backCommand = new Command("Назад", Command.BACK, 0);

    ExceptionForm(ExceptionListForm list, boolean edit) {
        super("Исключение");
        this.list = list;
        entry = edit ? (int[]) ExceptionListForm.getOwner(list).codeAttribute.exceptionTable.elementAt(list.selectedIndex)
                : null;
        // The catch type is a constant pool index of a class; 0 catches any exception.
        String[] labels = {"Начало:", "Конец:", "Обработчик:", "Тип (0 = любой):"};
        for (int i = 0; i < 4; i++) {
            fields[i] = new TextField(labels[i], entry == null ? "0" : "" + entry[i], 10, TextField.NUMERIC);
            append(fields[i]);
        }
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        BrowserState owner = ExceptionListForm.getOwner(list);
        if (command == okCommand) {
            // A field that is not a number leaves the form open, as in StackLimitForm.
            int[] values = new int[4];
            try {
                for (int i = 0; i < 4; i++) {
                    values[i] = Integer.parseInt(fields[i].getString());
                }
            } catch (NumberFormatException e) {
                return;
            }
            if (entry == null) {
                owner.codeAttribute.exceptionTable.addElement(values);
            } else {
                System.arraycopy(values, 0, entry, 0, 4);
            }
            owner.saved = false;
            owner.refresh();
        } else if (command == backCommand) {
            owner.display.setCurrent(list);
        }
    }
}
