/*
 * Edits a parsed class file through two LCDUI lists, one of methods and one of fields, plus a
 * search box. All three share this one listener, so commandAction branches first on the screen
 * that sent the command. launch reads and parses the file, then fills both lists through the
 * updaters. The method commands work on methodIndex and codeAttribute, which are set from the
 * selected row before any screen opens. While filtered is set, that row is first mapped through
 * searchTask. refresh builds the exception list from codeAttribute.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The class-file editor: the methods and fields of one class file and the commands on them.
 */
public final class BrowserState implements CommandListener {
    /** Access flag bits in the choice order of MethodEditor and of FieldEditForm. */
    private static final int[] METHOD_FLAGS = {1, 2, 4, 8, 0x10, 0x20, 0x100, 0x400};
    /**
     * Field choices map to the class-file bits public, private, protected, static, final, volatile
     * and transient, in that order.
     */
    private static final int[] FIELD_FLAGS = {1, 2, 4, 8, 0x10, 0x40, 0x80};

    Display display;
    List methodList = new List(null, List.IMPLICIT);
    List fieldList = new List("Поля", List.IMPLICIT);
    ClassFile classFile;
    Image[] icons = new Image[8];
    /**
     * Set true by launch, when the file has just been read.
     */
    boolean saved;
    boolean methodEditing;
    boolean addingMethod;
    boolean dialogOpen;
    /**
     * While set, methodList holds search results, and each row index must go through searchTask to
     * reach a method.
     */
    boolean filtered;
    SearchTask searchTask;
    /**
     * The byte length of the file as launch read it.
     */
    int originalSize;
    FileEditor editor;
    int methodIndex;
    int fieldIndex;
    /**
     * The Code attribute of methodIndex; it is null for methods without code, and refresh depends
     * on it being set.
     */
    CodeAttribute codeAttribute;

    private String path;
    private final ExceptionListForm exceptionList = new ExceptionListForm(this);
    private final TextBox searchBox = new TextBox("Поиск", "", 100, TextField.ANY);
    private final Command editCommand = new Command("Правка", Command.ITEM, 0);
    private final Command addCommand = new Command("Добавить", Command.SCREEN, 1);
    private final Command codeCommand = new Command("Код", Command.SCREEN, 2);
    private final Command exceptionsCommand = new Command("Исключения", Command.SCREEN, 3);
    private final Command stackCommand = new Command("Макс. стек", Command.SCREEN, 4);
    private final Command searchCommand = new Command("Поиск", Command.SCREEN, 5);
    private final Command fieldsCommand = new Command("Поля", Command.SCREEN, 6);
    private final Command openCommand = new Command("Открыть .i", Command.SCREEN, 7);
    private final Command saveCommand = new Command("Сохранить", Command.SCREEN, 8);
    private final Command backCommand = new Command("Назад", Command.BACK, 0);
    private final Command okCommand = new Command("ОК", Command.OK, 0);
    private final Command cancelCommand = new Command("Отмена", Command.CANCEL, 0);

    BrowserState() {
        display = MT.display;
        // There is no art: the icons are blank. List rows take immutable images only.
        for (int i = 0; i < icons.length; i++) {
            icons[i] = Image.createRGBImage(new int[1], 1, 1, true);
        }
        // The method list carries every command, while the field list gets only edit, add and
        // back.
        Command[] commands = {editCommand, addCommand, codeCommand, exceptionsCommand, stackCommand,
                searchCommand, fieldsCommand, openCommand, saveCommand, backCommand};
        for (int i = 0; i < commands.length; i++) {
            methodList.addCommand(commands[i]);
        }
        fieldList.addCommand(editCommand);
        fieldList.addCommand(addCommand);
        fieldList.addCommand(backCommand);
        searchBox.addCommand(okCommand);
        searchBox.addCommand(cancelCommand);
        methodList.setCommandListener(this);
        fieldList.setCommandListener(this);
        searchBox.setCommandListener(this);
    }

    static void updateFieldList(BrowserState state) {
        // run is called directly, so the list is filled on the calling thread before this returns.
        new ItemListUpdater(state).run();
    }

    static void reloadMembers(BrowserState state) {
        new TitledListUpdater(state).run();
    }

    /**
     * Refills the exception list from codeAttribute, one row "start-end > handler #catch type",
     * and shows it.
     */
    final void refresh() {
        // Cleared first so that opening the list again does not append duplicate rows.
        exceptionList.deleteAll();
        for (int i = 0; i < codeAttribute.exceptionTable.size(); i++) {
            int[] entry = (int[]) codeAttribute.exceptionTable.elementAt(i);
            // For example, the entry {0, 12, 15, 7} gives the row "0-12 > 15 #7".
            exceptionList.append(entry[0] + "-" + entry[1] + " > " + entry[2] + " #" + entry[3], icons[6]);
        }
        display.setCurrent(exceptionList);
    }

    /**
     * Opens the class file at path and shows its methods; a file that does not parse gives a
     * message on the canvas.
     */
    public final void launch(String path) {
        try {
            byte[] data = FileUtil.readFileBytes(path);
            classFile = new ClassFile(data);
            originalSize = data.length;
        } catch (Exception e) {
            // Any exception, a parse error included, lands here before any field is assigned, so a
            // failed open keeps the previous path and class.
            FileBrowserCanvas.message = new TextPanel(Settings.stringTable[38] + "\n" + e.toString());
            FileBrowserCanvas.dialogState = 0;
            MT.canvas.repaint();
            return;
        }
        this.path = path;
        saved = true;
        // A new file always starts on the full method list.
        filtered = false;
        reloadMembers(this);
        updateFieldList(this);
        display.setCurrent(methodList);
    }

    /** The access flags as the choices of a form whose choice i stands for bits[i]. */
    private static boolean[] flags(int access, int[] bits) {
        boolean[] flags = new boolean[bits.length];
        // For example, access 0x9 with METHOD_FLAGS sets choices 0 and 3, public and static.
        for (int i = 0; i < bits.length; i++) {
            flags[i] = (access & bits[i]) != 0;
        }
        return flags;
    }

    /** Leaves the search results for the list of all methods. */
    private void clearSearch() {
        if (filtered) {
            filtered = false;
            reloadMembers(this);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Fire on an implicit list arrives as SELECT_COMMAND and is handled as an edit.
        boolean edit = c == editCommand || c == List.SELECT_COMMAND;
        if (d == fieldList) {
            fieldIndex = fieldList.getSelectedIndex();
            // fieldIndex is -1 on an empty list; Add and Back still work then.
            if (edit && fieldIndex != -1) {
                FieldInfo field = (FieldInfo) classFile.fields.elementAt(fieldIndex);
                display.setCurrent(new FieldEditForm(this, flags(field.accessFlags, FIELD_FLAGS),
                        classFile.utf8(field.nameIndex), classFile.utf8(field.descriptorIndex)));
            } else if (c == addCommand) {
                display.setCurrent(new FieldEditForm(this));
            } else if (c == backCommand) {
                display.setCurrent(methodList);
            }
        } else if (d == searchBox) {
            if (c == okCommand) {
                // The results go into methodList, emptied first; Cancel just returns to it
                // unchanged.
                methodList.deleteAll();
                filtered = true;
                searchTask = new SearchTask(this, searchBox.getString());
            }
            display.setCurrent(methodList);
        } else if (c == addCommand) {
            // The search results are left first, so the new method appears in the full list.
            clearSearch();
            display.setCurrent(new MethodEditor(this));
        } else if (c == searchCommand) {
            display.setCurrent(searchBox);
        } else if (c == fieldsCommand) {
            display.setCurrent(fieldList);
        } else if (c == openCommand) {
            // The picker shows a chosen .i file in the editor's view; both return to methodList.
            editor = new FileEditor(display, "", null, methodList);
            display.setCurrent(new FileBrowser(this));
        } else if (c == saveCommand) {
            // Saving runs on its own thread and writes to the path given to launch.
            new Thread(new FileSaver(this, path)).start();
        } else if (c == backCommand) {
            // The first Back leaves the search results, and a second Back returns to the file
            // manager.
            if (filtered) {
                clearSearch();
            } else {
                display.setCurrent(MT.canvas);
            }
        } else {
            // The commands on one method; in the search results row i is match i.
            int i = methodList.getSelectedIndex();
            // With a search that matched methods 2 and 5, row 1 gives methodIndex 5. A -1, as from
            // an empty unfiltered list, ends the command.
            methodIndex = filtered ? searchTask.getMatchIndex(i) : i;
            if (methodIndex == -1) {
                return;
            }
            // Set even for an edit, so codeAttribute always follows the last selected method.
            codeAttribute = classFile.codeAttribute(methodIndex);
            if (edit) {
                MethodInfo method = (MethodInfo) classFile.methods.elementAt(methodIndex);
                display.setCurrent(new MethodEditor(this, flags(method.accessFlags, METHOD_FLAGS),
                        classFile.utf8(method.nameIndex), classFile.utf8(method.descriptorIndex)));
            } else if (codeAttribute == null) {
                // abstract and native methods have no code, exceptions or stack limits
            } else if (c == codeCommand) {
                // The code is shown as formatted text titled with the method's name plus ".i", and
                // the view goes back to methodList.
                editor = new FileEditor(display, new RecordFormatter(classFile).format(classFile.methodCode(methodIndex)),
                        classFile.methodNames()[methodIndex] + ".i", methodList);
                display.setCurrent(editor.textView);
            } else if (c == exceptionsCommand) {
                refresh();
            } else if (c == stackCommand) {
                // The form starts from the method's current maxStack and maxLocals.
                display.setCurrent(new StackLimitForm(this, codeAttribute.maxStack, codeAttribute.maxLocals));
            }
        }
    }
}
