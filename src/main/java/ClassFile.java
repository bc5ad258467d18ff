import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A parsed class file: constant pool, fields, methods and attributes, written back as read.
 */
public final class ClassFile {
    /**
     * The constant pool, entry i at index i. Index 0 and the slot after a Long or Double hold
     * null; a Utf8 entry is a Utf8Info, any other an int[] {tag, a, b}: a is the value of an
     * Integer or Float, the high word of a Long or Double (b the low word), the index of a Class,
     * String, MethodType, Module or Package, the reference kind of a MethodHandle (b its
     * reference index), and the first index of the other kinds (b the second).
     */
    final Vector pool = new Vector();
    /** The fields, FieldInfo objects. */
    final Vector fields = new Vector();
    /** The methods, MethodInfo objects. */
    final Vector methods = new Vector();

    private final int minorVersion;
    private final int majorVersion;
    private final int accessFlags;
    private final int thisClass;
    private final int superClass;
    private final int[] interfaces;
    private final Attribute[] attributes;

    public ClassFile(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException("not a class file");
        }
        minorVersion = in.readUnsignedShort();
        majorVersion = in.readUnsignedShort();
        int count = in.readUnsignedShort();
        pool.addElement(null);
        while (pool.size() < count) {
            int tag = in.readUnsignedByte();
            if (tag == 1) {
                pool.addElement(new Utf8Info(in.readUTF()));
                continue;
            }
            int[] entry = new int[3];
            entry[0] = tag;
            switch (tag) {
            case 3: // Integer
            case 4: // Float
                entry[1] = in.readInt();
                break;
            case 5: // Long
            case 6: // Double
                entry[1] = in.readInt();
                entry[2] = in.readInt();
                break;
            case 7: // Class
            case 8: // String
            case 16: // MethodType
            case 19: // Module
            case 20: // Package
                entry[1] = in.readUnsignedShort();
                break;
            case 15: // MethodHandle
                entry[1] = in.readUnsignedByte();
                entry[2] = in.readUnsignedShort();
                break;
            case 9: // Fieldref
            case 10: // Methodref
            case 11: // InterfaceMethodref
            case 12: // NameAndType
            case 17: // Dynamic
            case 18: // InvokeDynamic
                entry[1] = in.readUnsignedShort();
                entry[2] = in.readUnsignedShort();
                break;
            default:
                throw new IOException("constant tag " + tag);
            }
            pool.addElement(entry);
            // A Long or Double takes two slots.
            if (tag == 5 || tag == 6) {
                pool.addElement(null);
            }
        }
        accessFlags = in.readUnsignedShort();
        thisClass = in.readUnsignedShort();
        superClass = in.readUnsignedShort();
        interfaces = new int[in.readUnsignedShort()];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = in.readUnsignedShort();
        }
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            int flags = in.readUnsignedShort();
            int name = in.readUnsignedShort();
            int descriptor = in.readUnsignedShort();
            int attributeCount = in.readUnsignedShort();
            fields.addElement(new FieldInfo(flags, name, descriptor, attributeCount, readAttributes(in, attributeCount, false)));
        }
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            int flags = in.readUnsignedShort();
            int name = in.readUnsignedShort();
            int descriptor = in.readUnsignedShort();
            int attributeCount = in.readUnsignedShort();
            methods.addElement(new MethodInfo(flags, name, descriptor, attributeCount, readAttributes(in, attributeCount, true)));
        }
        attributes = readAttributes(in, in.readUnsignedShort(), false);
    }

    /**
     * Reads count attributes. A method's Code attribute is parsed; every other one is kept as
     * bytes.
     */
    private Attribute[] readAttributes(DataInputStream in, int count, boolean method) throws IOException {
        Attribute[] list = new Attribute[count];
        for (int i = 0; i < count; i++) {
            int name = in.readUnsignedShort();
            byte[] info = new byte[in.readInt()];
            in.readFully(info);
            list[i] = method && utf8(name).equals("Code") ? new CodeAttribute(name, info) : new Attribute(name, info);
        }
        return list;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(0xCAFEBABE);
        out.writeShort(minorVersion);
        out.writeShort(majorVersion);
        out.writeShort(pool.size());
        for (int i = 1; i < pool.size(); i++) {
            Object constant = pool.elementAt(i);
            if (constant instanceof Utf8Info) {
                out.writeByte(1);
                out.writeUTF(((Utf8Info) constant).value);
            } else if (constant != null) {
                int[] entry = (int[]) constant;
                out.writeByte(entry[0]);
                switch (entry[0]) {
                case 3:
                case 4:
                    out.writeInt(entry[1]);
                    break;
                case 5:
                case 6:
                    out.writeInt(entry[1]);
                    out.writeInt(entry[2]);
                    break;
                case 7:
                case 8:
                case 16:
                case 19:
                case 20:
                    out.writeShort(entry[1]);
                    break;
                case 15:
                    out.writeByte(entry[1]);
                    out.writeShort(entry[2]);
                    break;
                default:
                    out.writeShort(entry[1]);
                    out.writeShort(entry[2]);
                }
            }
        }
        out.writeShort(accessFlags);
        out.writeShort(thisClass);
        out.writeShort(superClass);
        out.writeShort(interfaces.length);
        for (int i = 0; i < interfaces.length; i++) {
            out.writeShort(interfaces[i]);
        }
        out.writeShort(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            ((FieldInfo) fields.elementAt(i)).write(out);
        }
        out.writeShort(methods.size());
        for (int i = 0; i < methods.size(); i++) {
            ((MethodInfo) methods.elementAt(i)).write(out);
        }
        Attribute.writeAll(out, attributes.length, attributes);
    }

    /**
     * The text of the Utf8 entry at index.
     */
    final String utf8(int index) {
        return ((Utf8Info) pool.elementAt(index)).value;
    }

    /**
     * Returns the index of a Utf8 entry with the same text, adding info to the pool when there
     * is none.
     */
    public final int addConstant(Utf8Info info) {
        for (int i = 1; i < pool.size(); i++) {
            Object constant = pool.elementAt(i);
            if (constant instanceof Utf8Info && ((Utf8Info) constant).value.equals(info.value)) {
                return i;
            }
        }
        pool.addElement(info);
        return pool.size() - 1;
    }

    public final void setField(int index, int flags, int nameIndex, int descriptorIndex) {
        FieldInfo field = (FieldInfo) fields.elementAt(index);
        field.accessFlags = flags;
        field.nameIndex = nameIndex;
        field.descriptorIndex = descriptorIndex;
    }

    public final void addField(FieldInfo field) {
        fields.addElement(field);
    }

    /**
     * Sets the access flags, name and descriptor of method methodIndex.
     */
    public final void setMethod(int methodIndex, int flags, int nameIndex, int descriptorIndex) {
        MethodInfo method = (MethodInfo) methods.elementAt(methodIndex);
        method.accessFlags = flags;
        method.nameIndex = nameIndex;
        method.descriptorIndex = descriptorIndex;
    }

    public final void addMethod(MethodInfo method) {
        methods.addElement(method);
    }

    /**
     * Removes entry index of code's exception table.
     */
    public final void removeException(CodeAttribute code, int index) {
        code.exceptionTable.removeElementAt(index);
    }

    public final String[] methodNames() {
        String[] names = new String[methods.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = utf8(((MethodInfo) methods.elementAt(i)).nameIndex);
        }
        return names;
    }

    public final String methodDescriptor(int index) {
        return utf8(((MethodInfo) methods.elementAt(index)).descriptorIndex);
    }

    /**
     * The Code attribute of method index, or null when it has none.
     */
    final CodeAttribute codeAttribute(int index) {
        MethodInfo method = (MethodInfo) methods.elementAt(index);
        for (int i = 0; i < method.attributeCount; i++) {
            if (method.attributes[i] instanceof CodeAttribute) {
                return (CodeAttribute) method.attributes[i];
            }
        }
        return null;
    }

    /**
     * The code bytes of method index as values 0-255, or null when it has no Code attribute.
     */
    public final int[] methodCode(int index) {
        CodeAttribute code = codeAttribute(index);
        if (code == null) {
            return null;
        }
        int[] values = new int[code.code.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = code.code[i] & 0xFF;
        }
        return values;
    }

    /**
     * Throws NullPointerException when method index has no Code attribute (so does
     * setMaxLocals).
     */
    public final void setMaxStack(int index, int value) {
        codeAttribute(index).maxStack = value;
    }

    public final void setMaxLocals(int index, int value) {
        codeAttribute(index).maxLocals = value;
    }

    /**
     * The field names.
     */
    public final String[] fieldNames() {
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = utf8(((FieldInfo) fields.elementAt(i)).nameIndex);
        }
        return names;
    }

    /**
     * The attribute count of field index.
     */
    public final int itemCount(int index) {
        return ((FieldInfo) fields.elementAt(index)).attributeCount;
    }

    /**
     * The class name in internal form, e.g. "pkg/Name".
     */
    public final String title() {
        return utf8(((int[]) pool.elementAt(thisClass))[1]);
    }
}
