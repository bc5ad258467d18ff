/**
 * One method of a class file.
 */
public final class MethodInfo extends FieldInfo {
    public MethodInfo(int accessFlags, int nameIndex, int descriptorIndex, int attributeCount, Attribute[] attributes) {
        super(accessFlags, nameIndex, descriptorIndex, attributeCount, attributes);
    }
}
