/*
 * Shows the exception table entries of the current method's code as an implicit list and handles
 * its commands. Selecting or editing opens an ExceptionForm with this list, and adding opens an
 * empty one. Deleting removes the selected entry from owner.codeAttribute and refreshes the owner,
 * and back returns to the method list. The selected index is stored in a field before the edit
 * form is created.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * 显示异常块列表与相关操作
 * 
 *  overall:       该类用来显示异常块使用
 */
final class ExceptionListForm extends List implements CommandListener {

    private Command editCommand; // 编辑异常块
    private Command addExceptionCommand; //添加异常块
    private Command deleteExceptionCommand;//删除异常块
    private Command backCommand; // 返回
    /**
     * Holds the last selection read from the list; -1 means none, and edit and delete then do
     * nothing.
     */
    int selectedIndex;//选中的异常块序号

    /**
     * Supplies the display, class file, code attribute and saved flag that the commands act on.
     */
    private final BrowserState owner;
    /**
     * 异常块列表窗口构造器
     * @param browserState 类文件管理器
     * 
     */
    public ExceptionListForm(BrowserState browserState) {
        // An IMPLICIT list, so selecting an item fires the select command (editCommand)
        // directly.
        super("\u041e\u0448\u0438\u0431\u043a\u0430", List.IMPLICIT);
        owner = browserState;
        this.editCommand = new Command("\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f", Command.OK, 0);
        this.addExceptionCommand = new Command("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0438\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435", Command.SCREEN, 0);
        this.deleteExceptionCommand = new Command("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0438", Command.SCREEN, 0);
        this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 0);

        this.selectedIndex = -1;
        this.setSelectCommand(this.editCommand);
        this.addCommand(this.addExceptionCommand);
        this.addCommand(this.deleteExceptionCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }
    
    /**
    * @param command  点击的command命令
    * @param displayable 作用区域
    * @description 根据点击的区域做出反应
    */
    public final void commandAction(Command command, Displayable displayable) {
           
        // 编辑异常块
        if (command.equals(editCommand)) {
        	// 获得选定的序号
            selectedIndex = getSelectedIndex();
            // 如果这个序号存在
            if (selectedIndex != -1)
            	// 打开异常块编辑窗口
                owner.display.setCurrent(new ExceptionForm(this, true));
        }
        else if (command.equals(backCommand))
            owner.display.setCurrent(owner.methodList);
        
        // 添加异常块
        else if (command.equals(addExceptionCommand))
            owner.display.setCurrent(new ExceptionForm(this, false));
        
        // 删除异常块
        else if (command.equals(deleteExceptionCommand)) {
            selectedIndex = getSelectedIndex();
            if (selectedIndex != -1) {
                // Cleared before the removal so the class is marked as changed.
                owner.saved = false;
                owner.classFile.removeException(owner.codeAttribute, selectedIndex);
                owner.refresh();
            }
        }
    }

    /**
     * Static accessor that gives other classes this list's owner.
     */
    static BrowserState getOwner(ExceptionListForm list) {
        return list.owner;
    }
}
