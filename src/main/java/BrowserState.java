import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The class-file editor: the methods and fields of one class file and the commands on them.
 */
public final class BrowserState {
    Display display;
    List methodList = new List(null, List.IMPLICIT);
    List fieldList = new List(null, List.IMPLICIT);
    ClassFile classFile;
    Image[] icons = new Image[8];
    boolean saved;
    boolean methodEditing;
    boolean addingMethod;
    boolean dialogOpen;
    boolean filtered;
    SearchTask filterMap;
    int originalSize;
    FileEditor editor;
    int methodIndex;
    int fieldIndex;
    CodeAttribute codeAttribute;

    static void updateFieldList(BrowserState state) {
        new ItemListUpdater(state).run();
    }

    static void reloadMembers(BrowserState state) {
        new TitledListUpdater(state).run();
    }

    final void refresh() {
        // TODO #7
    }

    public final void launch(String path) {
        // TODO #7
    }
}
