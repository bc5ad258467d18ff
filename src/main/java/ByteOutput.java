import java.io.OutputStream;

/**
 * An output stream over a growing byte array.
 */
final class ByteOutput extends OutputStream {
    private byte[] buffer;
    private int count;

    ByteOutput(int size) {
        buffer = new byte[size];
    }

    public final void write(int b) {
        if (count == buffer.length) {
            // Doubles the array; the + 1 lets a zero-sized start grow too.
            byte[] larger = new byte[count * 2 + 1];
            System.arraycopy(buffer, 0, larger, 0, count);
            buffer = larger;
        }
        buffer[count++] = (byte) b;
    }

    /** The number of bytes written. */
    final int size() {
        return count;
    }

    /** The internal array; only its first size() bytes were written. */
    final byte[] getBuffer() {
        return buffer;
    }
}
