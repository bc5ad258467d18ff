/*
 * Tests the class editor through the emulated UI. fire writes a folder holding Sample's compiled
 * bytes and a non-class file, then opens one from the left panel. The tests then move through the
 * method list, field and method forms, the stack limit and exception forms, the code view and
 * search, using the commands' on-screen labels and reading state from MT.classLauncher. save
 * writes the edited class back and parses the file again to check what was stored.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class EditorTest {
    /** The class the editor works on: methods <init>()V, run()V, pick(I)I; pick has a try/catch. */
    static class Sample {
        private static int hits;
        String name = "hello";

        public void run() {
            hits++;
        }

        int pick(int k) {
            try {
                return Integer.parseInt(name) + k;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }

    static byte[] sample;
    static BrowserState state;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
        // Read once, so every fire writes the same compiled Sample and the unchanged save can be
        // compared byte for byte.
        sample = Files.readAllBytes(Paths.get(EditorTest.class.getResource("EditorTest$Sample.class").toURI()));
        state = MT.classLauncher;
    }

    /** A folder ed/ with Sample.class and junk.class, the cursor on name, and fire. */
    static void fire(String name) throws Exception {
        Emu.dir("ed");
        Emu.write("ed/Sample.class", sample);
        Emu.write("ed/junk.class", "not a class".getBytes());
        Emu.show(FileBrowserCanvas.leftPanel, "/c/ed/");
        Emu.select(name);
        Emu.press(Emu.FIRE);
    }

    static String[] rows(List list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    static String text(int n) {
        int k = 0;
        Form form = (Form) Emu.current();
        for (int i = 0;; i++) {
            // n counts text fields only, skipping other items such as the flags choice group, so
            // text(0) is the first text field.
            if (form.get(i) instanceof TextField && k++ == n) {
                return ((TextField) form.get(i)).getString();
            }
        }
    }

    @Test
    public void fireOnAClassShowsItsMethodsAndOnAnotherFileAMessage() throws Exception {
        fire("Sample.class");
        assertSame(state.methodList, Emu.current());
        // The title is the class name read from the file.
        assertEquals("EditorTest$Sample", state.methodList.getTitle());
        assertArrayEquals(new String[] { "<init>()V", "run()V", "pick(I)I" }, rows(state.methodList));
        fire("junk.class");
        assertSame(MT.canvas, Emu.current());
        // A file that fails to parse leaves the canvas current with a message instead of a method
        // list.
        assertNotNull(FileBrowserCanvas.message);
    }

    @Test
    public void fieldsAreListedEditedAndAdded() throws Exception {
        fire("Sample.class");
        Emu.command("Поля");
        assertArrayEquals(new String[] { "hits(0)", "name(0)" }, rows(state.fieldList));
        Emu.choose(0);
        ChoiceGroup flags = (ChoiceGroup) ((Form) Emu.current()).get(0);
        boolean[] selected = new boolean[7];
        flags.getSelectedFlags(selected);
        // private static
        assertArrayEquals(new boolean[] { false, true, false, true, false, false, false }, selected);
        assertEquals("I", text(1));
        Emu.type(0, "total");
        Emu.command("Выбор");
        // After an edit the row shows the new name and type together.
        assertEquals("totalI", state.fieldList.getString(0));
        Emu.command("Добавить");
        Emu.type(0, "extra");
        Emu.command("Выбор");
        assertArrayEquals(new String[] { "total(0)", "name(0)", "extra(0)" }, rows(state.fieldList));
        Emu.command("Назад");
        assertSame(state.methodList, Emu.current());
    }

    @Test
    public void methodsAreEditedAndAdded() throws Exception {
        fire("Sample.class");
        Emu.choose(1);
        ChoiceGroup flags = (ChoiceGroup) ((Form) Emu.current()).get(0);
        // run is public, so flag 0 is set, and it is not static, so flag 3 is clear.
        assertTrue(flags.isSelected(0));
        assertFalse(flags.isSelected(3));
        assertEquals("run", text(0));
        Emu.type(0, "go");
        Emu.command("Выбор");
        assertEquals("go()V", state.methodList.getString(1));
        // A new method takes the name typed into its first field and is appended last with
        // descriptor ()V.
        Emu.command("Добавить");
        Emu.type(0, "fresh");
        Emu.command("Выбор");
        assertArrayEquals(new String[] { "<init>()V", "go()V", "pick(I)I", "fresh()V" }, rows(state.methodList));
    }

    @Test
    public void maxStackTakesNumbersOnly() throws Exception {
        fire("Sample.class");
        state.methodList.setSelectedIndex(2, true);
        Emu.command("Макс. стек");
        // code is the same object the form writes into, so its fields show the edit after OK.
        CodeAttribute code = state.classFile.codeAttribute(2);
        assertEquals("" + code.maxStack, text(0));
        assertEquals("" + code.maxLocals, text(1));
        // An empty number is refused and the form stays up.
        Emu.type(0, "");
        Emu.command("Выбор");
        assertTrue(Emu.current() instanceof StackLimitForm);
        Emu.type(0, "9");
        Emu.type(1, "7");
        Emu.command("Выбор");
        assertSame(state.methodList, Emu.current());
        assertEquals(9, code.maxStack);
        assertEquals(7, code.maxLocals);
    }

    @Test
    public void exceptionsAreListedEditedAddedAndDeleted() throws Exception {
        fire("Sample.class");
        state.methodList.setSelectedIndex(2, true);
        Emu.command("Исключения");
        List list = (List) Emu.current();
        // entry holds start, end, handler and catch type; the form's text fields 0 to 3 follow
        // that order.
        int[] entry = (int[]) state.classFile.codeAttribute(2).exceptionTable.elementAt(0);
        assertEquals(1, list.size());
        assertTrue(list.getString(0).startsWith(entry[0] + "-" + entry[1] + " > " + entry[2]));
        list.setSelectedIndex(0, true);
        Emu.press(Emu.FIRE);
        assertEquals("" + entry[3], text(3));
        Emu.type(2, "");
        Emu.command("Выбор");
        assertTrue(Emu.current() instanceof ExceptionForm);
        Emu.type(2, "5");
        Emu.command("Выбор");
        assertSame(list, Emu.current());
        // The edit is written into the table's own int array, so the reference taken above sees 5.
        assertEquals(5, entry[2]);
        Emu.command("Добавить исключение");
        Emu.type(0, "1");
        Emu.type(1, "2");
        Emu.type(2, "3");
        Emu.command("Выбор");
        assertEquals(2, list.size());
        // The added entry has catch type 0, shown as #0.
        assertEquals("1-2 > 3 #0", list.getString(1));
        list.setSelectedIndex(0, true);
        // This command removes the selected entry, index 0, leaving only the added one.
        Emu.command("Ошибка при удалении");
        assertArrayEquals(new String[] { "1-2 > 3 #0" }, rows(list));
        Emu.command("Назад");
        assertSame(state.methodList, Emu.current());
    }

    @Test
    public void codeIsShownAsTextSavedAsDotIAndOpenedAgain() throws Exception {
        fire("Sample.class");
        state.methodList.setSelectedIndex(2, true);
        Emu.command("Код");
        assertSame(state.editor.textView, Emu.current());
        String code = state.editor.getText();
        assertTrue(code, code.contains(": invokestatic #") && code.contains("java/lang/Integer.parseInt:(Ljava/lang/String;)I"));
        // a save that fails says so and keeps the editor
        Emu.file("ed/pick.i").mkdir();
        Emu.command("Сохранить");
        Emu.until(() -> Emu.current() instanceof Alert);
        Emu.command("OK");
        assertSame(state.editor.textView, Emu.current());
        Emu.file("ed/pick.i").delete();
        Emu.command("Сохранить");
        Emu.until(() -> Emu.current() == state.methodList);
        // The saved file is the editor text encoded as UTF-8.
        assertEquals(code, new String(Emu.read("ed/pick.i"), "UTF-8"));
        Emu.command("Открыть .i");
        List picker = (List) Emu.current();
        // The picker lists the folder's .i files after a leading ... row.
        assertArrayEquals(new String[] { "...", "pick.i" }, rows(picker));
        picker.setSelectedIndex(1, true);
        Emu.press(Emu.FIRE);
        Emu.until(() -> Emu.current() == state.editor.textView);
        assertEquals(code, state.editor.getText());
        Emu.command("Назад");
        assertSame(state.methodList, Emu.current());
    }

    @Test
    public void searchIgnoresCaseAndItsRowsWorkOnTheirMethod() throws Exception {
        fire("Sample.class");
        Emu.command("Поиск");
        ((TextBox) Emu.current()).setString("PARSEINT");
        Emu.command("ОК");
        Emu.until(() -> "parseint".equals(state.methodList.getTitle()));
        assertArrayEquals(new String[] { "pick(I)I" }, rows(state.methodList));
        Emu.choose(0);
        assertEquals("pick", text(0));
        Emu.command("Отмена");
        Emu.command("Назад");
        // Back from the results restores all three methods.
        assertEquals(3, state.methodList.size());
        assertSame(state.methodList, Emu.current());
    }

    static ClassFile save() throws Exception {
        Emu.command("Сохранить");
        // state.classFile becoming null with the canvas current marks the end of the save; the
        // file is then parsed again.
        Emu.until(() -> state.classFile == null && Emu.current() == MT.canvas);
        return new ClassFile(Emu.read("ed/Sample.class"));
    }

    @Test
    public void saveWritesAnUnchangedClassAsItWasAndEditsSoThatTheyParse() throws Exception {
        fire("Sample.class");
        save();
        // Saving without edits must reproduce the compiled bytes exactly.
        assertArrayEquals(sample, Emu.read("ed/Sample.class"));
        fire("Sample.class");
        Emu.command("Поля");
        Emu.choose(1);
        Emu.type(0, "label");
        Emu.command("Выбор");
        Emu.command("Назад");
        state.methodList.setSelectedIndex(1, true);
        Emu.command("Макс. стек");
        Emu.type(0, "12");
        Emu.command("Выбор");
        Emu.command("Добавить");
        // Confirming the add form unchanged creates the default method, saved as myMethod with
        // empty code.
        Emu.command("Выбор");
        ClassFile saved = save();
        assertArrayEquals(new String[] { "hits", "label" }, saved.fieldNames());
        assertArrayEquals(new String[] { "<init>", "run", "pick", "myMethod" }, saved.methodNames());
        // Method 1 is run, whose max stack was set to 12 above.
        assertEquals(12, saved.codeAttribute(1).maxStack);
        assertEquals(0, saved.methodCode(3).length);
    }
}
