/*
 * Edits one field of the loaded class, or adds a new one, through a form with seven access-flag
 * checkboxes and text fields for the name and descriptor. On save, the checked boxes become an
 * access-flag mask and the name and descriptor text are added to the constant pool as UTF-8
 * entries. An edited field is updated in place and its list row rewritten; a new field is appended
 * and the list rebuilt. Both save and back return to the field list.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class FieldEditForm extends Form implements CommandListener {
    private ChoiceGroup flagsGroup;   // 字段访问标志

    private Command backCommand; // 返回
    private Command saveCommand; // 确定

    private TextField nameField; // 字段名称
    private TextField descriptorField; // 字段描述符

    private boolean isNew; // 为真表示新建字段
    /**
     * Read from the field list when the edit form opens, so save rewrites the row that was
     * selected at that moment.
     */
    private int selectedIndex; // 被编辑字段在列表中的位置

    private final BrowserState owner;// 保持取得父类引用
    
    /**
     * Edit constructor; flag[i] checks the i-th box in the order public, private, protected,
     * static, final, volatile, transient.
     */
    FieldEditForm(BrowserState browserState, boolean[] flag, String name, String descriptor) {
        super("\u0414\u043e\u043c\u0435\u043d \u0440\u0435\u0434\u0430\u043a\u0442\u043e\u0440");
        owner = browserState;

        this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 0);
        this.saveCommand = new Command("\u0412\u044b\u0431\u043e\u0440", Command.OK, 0);

        this.isNew = false;
        this.selectedIndex = browserState.fieldList.getSelectedIndex();
        // 创建访问标志选择框
        this.flagsGroup = new ChoiceGroup("AccessFlags", Choice.MULTIPLE, 
                new String[]{"public", "private", "protected", "static", "final", "volatile", "transient"}, null);

        for(int i = 0; i < flag.length; ++i) {
            this.flagsGroup.setSelectedIndex(i,flag[i]);
        }
        // 创建字段
        this.nameField = new TextField("Name", name, 500, TextField.ANY);
        this.descriptorField = new TextField("Descriptor", descriptor, 500, TextField.ANY);

        this.append(this.flagsGroup);
        this.append(this.nameField);
        this.append(this.descriptorField);
        
        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    /**  
     * @param browserState 类文件管理器
     * description 新建字段窗口
    */
    FieldEditForm(BrowserState browserState) {
        super("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043f\u043e\u043b\u0435");
        owner = browserState;

        this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 0);
        this.saveCommand = new Command("\u0412\u044b\u0431\u043e\u0440", Command.OK, 0);

        this.isNew = true;
        this.flagsGroup = new ChoiceGroup("AccessFlags", Choice.MULTIPLE, 
                new String[]{"public", "private", "protected", "static", "final", "volatile", "transient"}, null);
        // New fields start with every box cleared and a default name and descriptor.
        for(int i = 0; i < this.flagsGroup.size(); ++i)
            this.flagsGroup.setSelectedIndex(i,false);
        
        this.nameField = new TextField("Name", "myField", 500, TextField.ANY);
        this.descriptorField = new TextField("Descriptor", "Ljava/lang/String;", 500, TextField.ANY);
        // 界面显示三个内容
        this.append(this.flagsGroup);
        this.append(this.nameField);
        this.append(this.descriptorField);
        
        this.addCommand(this.saveCommand);
        this.addCommand(this.backCommand);
        
        this.setCommandListener(this);
    }


    
    /**
     * @description 由选中的选项计算访问标志
     * @return 访问标志的位掩码
    */
    private int getAccessFlags() {
        // The box order maps to the standard class-file field flags: public 0x1, private 0x2,
        // protected 0x4, static 0x8, final 0x10, volatile 0x40, transient 0x80. Example: public,
        // static and final checked give 1|8|0x10 = 0x19.
        boolean aflag[] = new boolean[flagsGroup.size()];
        flagsGroup.getSelectedFlags(aflag);
        int flag = 0;
        for (int i = 0; i < aflag.length; i++) {
            if (aflag[i])
                switch (i) {
                case 0:
                    flag |= 1;
                    break;

                case 1:
                    flag |= 2;
                    break;

                case 2:
                    flag |= 4;
                    break;

                case 3:
                    flag |= 8;
                    break;

                case 4:
                    flag |= 0x10;
                    break;

                case 6:
                    flag |= 0x80;
                    break;

                case 5:
                    flag |= 0x40;
                    break;
                }
        }

        return flag;
    }
    
    /**
     * @description 根据点击的命令做出反应
     * @param command 点击的命令
     * @param displayable 命令所在的界面
     */
    public final void commandAction(Command command, Displayable displayable) {
        // Save on an edit form rewrites the field at owner.fieldIndex; the indexes returned by
        // addConstant for the name and descriptor become the field's new references.
        if (command == saveCommand && !isNew) {

            owner.classFile.setField(owner.fieldIndex, getAccessFlags(), owner.classFile.addConstant(new Utf8Info(nameField.getString())), 
                    owner.classFile.addConstant(new Utf8Info(descriptorField.getString())));
            
            owner.display.setCurrent(owner.fieldList);
            owner.saved = false;
            // The row text is the name followed directly by the descriptor, e.g.
            // "myFieldLjava/lang/String;".
            owner.fieldList.set(selectedIndex, "" + nameField.getString() + descriptorField.getString(), owner.icons[4]);
        } else if (command == saveCommand && isNew) {
            // A new field is built from the mask and the two constant indexes, then appended to
            // the class.
            FieldInfo fieldinfo = new FieldInfo(getAccessFlags(), owner.classFile.addConstant(new Utf8Info(nameField
                    .getString())), owner.classFile.addConstant(new Utf8Info(descriptorField.getString())), 0, null);

            owner.classFile.addField(fieldinfo);
            // The whole list is rebuilt rather than one row appended.
            BrowserState.updateFieldList(owner);
            owner.display.setCurrent(owner.fieldList);
            owner.saved = false;
        } else if (command == backCommand)
            owner.display.setCurrent(owner.fieldList);
    }

}
