/**
 * The Exceptions attribute of a method.
 */
public final class ExceptionsAttribute extends Attribute {
    /**
     * An Exceptions attribute that lists no exception: its bytes are number_of_exceptions = 0.
     */
    public ExceptionsAttribute(int nameIndex) {
        super(nameIndex, new byte[2]);
    }
}
