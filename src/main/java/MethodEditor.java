/*
 * A form for the access flags, name and descriptor of a method in host.classFile, built either for
 * an existing method or for a new one. OK on an existing method stores the values with setMethod
 * and relabels its row in host.methodList; OK on a new method builds a MethodInfo with an
 * Exceptions and a Code attribute, adds it to the class file and rebuilds the member list through
 * BrowserState.reloadMembers. Both OK paths put the name and descriptor strings into the pool with
 * addConstant; every command returns to host.methodList.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class MethodEditor extends Form implements CommandListener {
   private ChoiceGroup flagsGroup;
   /**
    * Row of host.methodList selected when editing began, kept so OK can rewrite that row's label.
    */
   private int selectedIndex;
   /**
    * Chooses which OK path commandAction takes; only the constructor sets it.
    */
   private boolean isNew;
   private Command cancelCommand;
   private Command okCommand;
   private TextField nameField;
   private TextField descriptorField;
   private final BrowserState host;

   /**
    * flags is read by position in the order of the eight choices, so it must have at most eight
    * entries, since ChoiceGroup.setSelectedIndex rejects an index past its size.
    */
   MethodEditor(BrowserState host, boolean[] flags, String name, String descriptor) {
      super("Method Editor");
      this.host = host;
      this.cancelCommand = new Command("Отмена", Command.BACK, 0);
      this.okCommand = new Command("Выбор", Command.OK, 0);
      this.isNew = false;
      this.selectedIndex = host.methodList.getSelectedIndex();
      this.flagsGroup = new ChoiceGroup("AccessFlags", Choice.MULTIPLE, new String[]{"public", "private", "protected", "static", "final", "synchronized", "native", "abstract"}, null);

      for(int i = 0; i < flags.length; ++i) {
         this.flagsGroup.setSelectedIndex(i, flags[i]);
      }

      this.nameField = new TextField("Name", name, 500, TextField.ANY);
      this.descriptorField = new TextField("Descriptor", descriptor, 500, TextField.ANY);
      this.append(this.flagsGroup);
      this.append(this.nameField);
      this.append(this.descriptorField);
      this.addCommand(this.okCommand);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
   }

   MethodEditor(BrowserState host) {
      super("Добавить метод");
      this.host = host;
      this.cancelCommand = new Command("Отмена", Command.BACK, 0);
      this.okCommand = new Command("Выбор", Command.OK, 0);
      this.isNew = true;
      this.flagsGroup = new ChoiceGroup("AccessFlags", Choice.MULTIPLE, new String[]{"public", "private", "protected", "static", "final", "synchronized", "native", "abstract"}, null);

      // Every flag starts unchecked, so a new method gets access flags 0 unless the user ticks
      // some.
      for(int i = 0; i < this.flagsGroup.size(); ++i) {
         this.flagsGroup.setSelectedIndex(i, false);
      }

      // The defaults name "myMethod" and descriptor "()V", a method taking no arguments and
      // returning void.
      this.nameField = new TextField("Name", "myMethod", 500, TextField.ANY);
      this.descriptorField = new TextField("Descriptor", "()V", 500, TextField.ANY);
      this.append(this.flagsGroup);
      this.append(this.nameField);
      this.append(this.descriptorField);
      this.addCommand(this.okCommand);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
   }

   // maps the checked choices to JVM access flag bits
   private int getAccessFlags() {
      boolean[] selected = new boolean[this.flagsGroup.size()];
      // getSelectedFlags fills selected in choice order, so index i matches the i-th name given to
      // the ChoiceGroup.
      this.flagsGroup.getSelectedFlags(selected);
      int flags = 0;

      for(int i = 0; i < selected.length; ++i) {
         if(selected[i]) {
            // Each choice sets the class file bit for that modifier; public, static and final give
            // 1 | 8 | 16 = 25, and with no choice ticked the result is 0.
            switch (i) {
               case 0:
                  flags |= 1;
                  break;
               case 1:
                  flags |= 2;
                  break;
               case 2:
                  flags |= 4;
                  break;
               case 3:
                  flags |= 8;
                  break;
               case 4:
                  flags |= 16;
                  break;
               case 5:
                  flags |= 32;
                  break;
               case 6:
                  flags |= 256;
                  break;
               case 7:
                  flags |= 1024;
                  break;
            }
         }
      }

      return flags;
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand && !this.isNew) {
         // The edit path updates method host.methodIndex, with its name and descriptor added to the
         // pool, then relabels the remembered row as name plus descriptor.
         this.host.classFile.setMethod(this.host.methodIndex, this.getAccessFlags(), this.host.classFile.addConstant(new Utf8Info(this.nameField.getString())), this.host.classFile.addConstant(new Utf8Info(this.descriptorField.getString())));
         this.host.display.setCurrent(this.host.methodList);
         this.host.methodEditing = false;
         // The label is name and descriptor joined, e.g. "myMethod()V".
         this.host.methodList.set(this.selectedIndex, this.nameField.getString() + this.descriptorField.getString(), this.host.icons[5]);
      } else if(command == this.okCommand && this.isNew) {
         Attribute[] attributes;
         (attributes = new Attribute[2])[0] = new ExceptionsAttribute(this.host.classFile.addConstant(new Utf8Info("Exceptions")));
         attributes[1] = new CodeAttribute(this.host.classFile.addConstant(new Utf8Info("Code")));
         MethodInfo method = new MethodInfo(this.getAccessFlags(), this.host.classFile.addConstant(new Utf8Info(this.nameField.getString())), this.host.classFile.addConstant(new Utf8Info(this.descriptorField.getString())), 2, attributes);
         this.host.classFile.addMethod(method);
         // The new method's row comes from BrowserState.reloadMembers rather than from an insert
         // here.
         BrowserState.reloadMembers(this.host);
         this.host.display.setCurrent(this.host.methodList);
         this.host.addingMethod = false;
         this.host.methodEditing = false;
      } else if(command == this.cancelCommand) {
         // Cancel only switches back; host.classFile and the list rows are untouched.
         this.host.display.setCurrent(this.host.methodList);
      }

   }
}
