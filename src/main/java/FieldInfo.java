import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One field of a class file; a method has the same layout.
 */
public class FieldInfo {
    int accessFlags;
    int nameIndex;
    int descriptorIndex;
    /** The number of attributes written; attributes may be null when it is 0. */
    final int attributeCount;
    final Attribute[] attributes;

    public FieldInfo(int accessFlags, int nameIndex, int descriptorIndex, int attributeCount, Attribute[] attributes) {
        this.accessFlags = accessFlags;
        this.nameIndex = nameIndex;
        this.descriptorIndex = descriptorIndex;
        this.attributeCount = attributeCount;
        this.attributes = attributes;
    }

    final void write(DataOutputStream out) throws IOException {
        out.writeShort(accessFlags);
        out.writeShort(nameIndex);
        out.writeShort(descriptorIndex);
        Attribute.writeAll(out, attributeCount, attributes);
    }
}
