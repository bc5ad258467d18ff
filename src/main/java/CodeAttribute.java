import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The Code attribute of a method: max stack, max locals, the code and its exception table.
 */
public final class CodeAttribute extends Attribute {
    int maxStack;
    int maxLocals;
    /** The instructions. */
    byte[] code;
    /** The exception table: int[4] entries {start pc, end pc, handler pc, catch type index}. */
    final Vector exceptionTable = new Vector();
    /** attributes_count and the Code attribute's own attributes, kept as read. */
    private final byte[] attributes;

    /**
     * An empty Code attribute: no code, no exception table and no attributes.
     */
    public CodeAttribute(int nameIndex) {
        super(nameIndex, null);
        code = new byte[0];
        attributes = new byte[2];
    }

    /**
     * Parses the bytes of a Code attribute (what follows its name index and length).
     */
    CodeAttribute(int nameIndex, byte[] info) throws IOException {
        super(nameIndex, null);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(info));
        maxStack = in.readUnsignedShort();
        maxLocals = in.readUnsignedShort();
        code = new byte[in.readInt()];
        in.readFully(code);
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            exceptionTable.addElement(new int[] {in.readUnsignedShort(), in.readUnsignedShort(),
                    in.readUnsignedShort(), in.readUnsignedShort()});
        }
        attributes = new byte[in.available()];
        in.readFully(attributes);
    }

    final void write(DataOutputStream out) throws IOException {
        out.writeShort(nameIndex);
        out.writeInt(10 + code.length + 8 * exceptionTable.size() + attributes.length);
        out.writeShort(maxStack);
        out.writeShort(maxLocals);
        out.writeInt(code.length);
        out.write(code);
        out.writeShort(exceptionTable.size());
        for (int i = 0; i < exceptionTable.size(); i++) {
            int[] entry = (int[]) exceptionTable.elementAt(i);
            for (int k = 0; k < 4; k++) {
                out.writeShort(entry[k]);
            }
        }
        out.write(attributes);
    }
}
