/**
 * A CONSTANT_Utf8 entry of the constant pool.
 */
public final class Utf8Info {
    /** The text of the entry. */
    final String value;

    public Utf8Info(String value) {
        this.value = value;
    }
}
