/*
 * Tests ClassFile parsing, writing and editing against real javac output. bytes reads a compiled
 * class from the classpath and ClassFile parses it; edits go through its setters and add methods,
 * and write serializes through ByteOutput. The result is parsed again or loaded by a new class
 * loader to check that the edits survived. RecordFormatter is checked on Sample's methods for
 * resolved constant pool names and switch tables, and on a hand-built byte array for wide,
 * newarray, goto_w and tableswitch padding.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ClassFileTest {
    /** A class with fields, a try/catch, both switches, a long constant, an interface call and a lambda. */
    static class Sample implements Runnable {
        int count;
        String name = "hello";

        public void run() {
            count++;
        }

        /**
         * The dense cases 1..3 compile to a tableswitch and the sparse 100 and 5000 to a
         * lookupswitch, giving the formatter test both forms.
         */
        int pick(int k) {
            try {
                switch (k) {
                case 1: return 10;
                case 2: return 20;
                case 3: return 30;
                default: break;
                }
                switch (k) {
                case 100: return 1;
                case 5000: return 2;
                default: break;
                }
                return Integer.parseInt(name);
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        long big(Runnable r) {
            r.run();
            // The lambda adds an invokedynamic and the multiplier below a long pool constant,
            // feeding the formatter checks on invokedynamic and ldc2_w.
            Runnable task = () -> count--;
            task.run();
            return count * 98765432101L;
        }
    }

    private static byte[] bytes(Class<?> c) throws IOException {
        String name = c.getName();
        // Class resources resolve relative to the class's package, so the simple name after the
        // last dot finds the file; for Sample that is ClassFileTest$Sample.class.
        InputStream in = c.getResourceAsStream(name.substring(name.lastIndexOf('.') + 1) + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Writes through ByteOutput the way FileSaver does, starting small so the array must grow. */
    private static byte[] write(ClassFile classFile) throws IOException {
        ByteOutput buffer = new ByteOutput(16);
        DataOutputStream out = new DataOutputStream(buffer);
        classFile.write(out);
        out.flush();
        // getBuffer can be longer than the written data, so only size() bytes are copied out.
        byte[] result = new byte[buffer.size()];
        System.arraycopy(buffer.getBuffer(), 0, result, 0, result.length);
        return result;
    }

    private static int method(ClassFile classFile, String name) {
        String[] names = classFile.methodNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void unchangedClassesComeBackByteForByteAndNonClassesFail() throws IOException {
        // String's pool holds every kind javac emits (Long, Double, MethodHandle, InvokeDynamic...).
        Class<?>[] classes = {Sample.class, ClassFileTest.class, String.class};
        for (Class<?> c : classes) {
            byte[] data = bytes(c);
            ClassFile classFile = new ClassFile(data);
            assertArrayEquals(c.getName(), data, write(classFile));
            // Every method formats without losing its place in the code.
            RecordFormatter formatter = new RecordFormatter(classFile);
            for (int i = 0; i < classFile.methods.size(); i++) {
                int[] code = classFile.methodCode(i);
                if (code != null) {
                    formatter.format(code);
                }
            }
        }
        try {
            // These bytes begin with the zip local header signature, not a class file, and must be
            // rejected with IOException.
            new ClassFile(new byte[] {'P', 'K', 3, 4, 0, 0, 0, 0});
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void safeEditsSurviveAndTheClassStillLoads() throws Exception {
        ClassFile classFile = new ClassFile(bytes(Sample.class));
        int size = classFile.pool.size();
        // "I" already exists in Sample's pool because count is an int, so addConstant returns the
        // existing index and the pool does not grow.
        int intType = classFile.addConstant(new Utf8Info("I"));
        assertEquals(size, classFile.pool.size());
        assertEquals("I", classFile.utf8(intType));
        // Field 0 is count; it gets public access 0x0001, the name total and the type I, which is
        // why total comes first after the reparse and has modifiers 1.
        classFile.setField(0, 0x0001, classFile.addConstant(new Utf8Info("total")), intType);
        // A new static (0x0008) field of type String named added is appended after name.
        classFile.addField(new FieldInfo(0x0008, classFile.addConstant(new Utf8Info("added")),
                classFile.addConstant(new Utf8Info("Ljava/lang/String;")), 0, null));
        int pick = method(classFile, "pick");
        // Only raising the limits leaves the code valid, so the edited class can still be defined
        // and run below.
        classFile.setMaxStack(pick, classFile.codeAttribute(pick).maxStack + 3);
        classFile.setMaxLocals(pick, classFile.codeAttribute(pick).maxLocals + 2);

        ClassFile again = new ClassFile(write(classFile));
        assertArrayEquals(new String[] {"total", "name", "added"}, again.fieldNames());
        assertEquals(classFile.codeAttribute(pick).maxStack, again.codeAttribute(pick).maxStack);
        assertEquals(classFile.codeAttribute(pick).maxLocals, again.codeAttribute(pick).maxLocals);

        final byte[] data = write(again);
        // defineClass in the instance initializer registers the edited Sample in this loader, so
        // loadClass finds it there before asking the parent and returns a class distinct from
        // Sample.class.
        Class<?> loaded = new ClassLoader(getClass().getClassLoader()) {
            {
                defineClass(Sample.class.getName(), data, 0, data.length);
            }
        }.loadClass(Sample.class.getName());
        assertTrue(loaded != Sample.class);
        java.lang.reflect.Constructor<?> init = loaded.getDeclaredConstructor();
        java.lang.reflect.Method method = loaded.getDeclaredMethod("pick", int.class);
        init.setAccessible(true);
        method.setAccessible(true);
        // pick(2) hits case 2 of the tableswitch and returns 20, showing the code still runs after
        // the edits.
        assertEquals(20, method.invoke(init.newInstance(), 2));
        assertEquals(1, loaded.getDeclaredField("total").getModifiers());
        assertEquals(String.class, loaded.getDeclaredField("added").getType());
    }

    @Test
    public void methodEditsAndRemovedExceptionsSurviveWriteAndParse() throws IOException {
        ClassFile classFile = new ClassFile(bytes(Sample.class));
        int pick = method(classFile, "pick");
        // pick becomes the public static (0x0009) choose with descriptor (J)I; this class is only
        // written and reparsed, never loaded.
        classFile.setMethod(pick, 0x0009, classFile.addConstant(new Utf8Info("choose")),
                classFile.addConstant(new Utf8Info("(J)I")));
        CodeAttribute code = classFile.codeAttribute(pick);
        // Each return splits the try range, so the table has several entries.
        int entries = code.exceptionTable.size();
        // Held by reference and later compared with the reparsed first entry, showing that only
        // index 0 was removed.
        int[] second = (int[]) code.exceptionTable.elementAt(1);
        classFile.removeException(code, 0);
        // The new method as MethodEditor builds it.
        Attribute[] attributes = {new ExceptionsAttribute(classFile.addConstant(new Utf8Info("Exceptions"))),
            new CodeAttribute(classFile.addConstant(new Utf8Info("Code")))};
        classFile.addMethod(new MethodInfo(0x0001, classFile.addConstant(new Utf8Info("myMethod")),
                classFile.addConstant(new Utf8Info("()V")), 2, attributes));

        ClassFile again = new ClassFile(write(classFile));
        assertEquals(pick, method(again, "choose"));
        assertEquals("(J)I", again.methodDescriptor(pick));
        assertEquals(0x0009, ((MethodInfo) again.methods.elementAt(pick)).accessFlags);
        assertEquals(entries - 1, again.codeAttribute(pick).exceptionTable.size());
        assertArrayEquals(second, (int[]) again.codeAttribute(pick).exceptionTable.elementAt(0));
        assertArrayEquals(classFile.methodCode(pick), again.methodCode(pick));
        int added = method(again, "myMethod");
        assertEquals(0, again.methodCode(added).length);
        assertEquals("ClassFileTest$Sample", again.title());
        // Runnable's only method is abstract, so it has no code and methodCode returns null.
        assertNull(new ClassFile(bytes(Runnable.class)).methodCode(0));
    }

    @Test
    public void compiledCodeFormatsWithResolvedNamesAndSwitchTables() throws IOException {
        ClassFile classFile = new ClassFile(bytes(Sample.class));
        RecordFormatter formatter = new RecordFormatter(classFile);
        String pick = formatter.format(classFile.methodCode(method(classFile, "pick")));
        String big = formatter.format(classFile.methodCode(method(classFile, "big")));
        String init = formatter.format(classFile.methodCode(method(classFile, "<init>")));
        assertTrue(pick, pick.indexOf(" tableswitch 1..3 default: ") > 0);
        assertTrue(pick, pick.indexOf(" lookupswitch 2 default: ") > 0);
        assertTrue(pick, pick.indexOf(" java/lang/Integer.parseInt:(Ljava/lang/String;)I\n") > 0);
        // invokeinterface is followed by its resolved target and the argument count 1;
        // invokedynamic shows bootstrap index 0 with the lambda's name and type.
        assertTrue(big, big.indexOf(" invokeinterface #") > 0 && big.indexOf(" java/lang/Runnable.run:()V 1\n") > 0);
        assertTrue(big, big.indexOf(" invokedynamic #") > 0 && big.indexOf(" 0:run:(LClassFileTest$Sample;)Ljava/lang/Runnable;\n") > 0);
        // The long constant prints with an L suffix and the string constant in quotes.
        assertTrue(big, big.indexOf(" ldc2_w #") > 0 && big.indexOf(" 98765432101L\n") > 0);
        assertTrue(init, init.indexOf(" ldc #") > 0 && init.indexOf(" \"hello\"\n") > 0);
        // Every case and branch target is the offset of an instruction line.
        String[] lines = pick.split("\n");
        int cases = 0;
        for (String line : lines) {
            // The target is the last space-separated token: the offset after a case's colon, or
            // the branch target of an if or goto line.
            String target = line.substring(line.lastIndexOf(' ') + 1);
            if (line.startsWith("    ") || line.matches("\\d+: (if|goto).*")) {
                assertTrue(line, ("\n" + pick).indexOf("\n" + target + ": ") >= 0);
                cases += line.startsWith("    ") ? 1 : 0;
            }
        }
        // Three tableswitch cases plus two lookupswitch cases; defaults sit on the switch line
        // itself and are not counted.
        assertEquals(5, cases);
    }

    @Test
    public void wideNewarrayAndSwitchPaddingFormat() {
        // Offsets: wide iload takes 4 bytes, wide iinc 6 with increment 0xFC18 = -1000, bipush
        // 0xFB = -5, and newarray type 10 is int; goto_w at 14 jumps -14 to 0.
        int[] code = {
            0xC4, 0x15, 0x01, 0x2C,             // wide iload 300
            0xC4, 0x84, 0x01, 0x2C, 0xFC, 0x18, // wide iinc 300 -1000
            0x10, 0xFB,                         // bipush -5
            0xBC, 0x0A,                         // newarray int
            0xC8, 0xFF, 0xFF, 0xFF, 0xF2,       // goto_w -14
            0x00,                               // nop
            0xAA, 0, 0, 0,                      // tableswitch, 3 padding bytes
            0, 0, 0, 20, 0, 0, 0, 7, 0, 0, 0, 7, 0, 0, 0, 20,
            0xB1};
        // The tableswitch at 20 skips 3 padding bytes to 24, then reads default 20, low 7, high 7
        // and one offset 20, so both targets are 20 + 20 = 40, where return sits after the 16
        // table bytes. A null ClassFile is enough since no instruction here reads the constant
        // pool.
        assertEquals("0: wide iload 300\n4: wide iinc 300 -1000\n10: bipush -5\n12: newarray int\n"
                + "14: goto_w 0\n19: nop\n20: tableswitch 7..7 default: 40\n    7: 40\n40: return\n",
                new RecordFormatter(null).format(code));
    }
}
