import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute of a class, field, method or Code attribute, kept as its bytes.
 */
public class Attribute {
    /** Constant pool index of the attribute's name. */
    final int nameIndex;
    /** The attribute's bytes after its name index and length. */
    private final byte[] info;

    Attribute(int nameIndex, byte[] info) {
        this.nameIndex = nameIndex;
        this.info = info;
    }

    /**
     * Writes the name index, the length and the bytes.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeShort(nameIndex);
        out.writeInt(info.length);
        out.write(info);
    }

    /**
     * Writes the count and then the first count attributes of list (list may be null when count
     * is 0).
     */
    static final void writeAll(DataOutputStream out, int count, Attribute[] list) throws IOException {
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            list[i].write(out);
        }
    }
}
