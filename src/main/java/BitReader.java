import java.io.IOException;
import java.io.InputStream;

/**
 * The input bits of a deflate stream, low bit first. It is also the buffered input of the whole
 * archive, so bytes read ahead for the bits are not lost to the headers that follow.
 */
final class BitReader {
    private final InputStream in;
    /** Replaced by FileSource.setBufferSize before anything is read. */
    byte[] buffer = new byte[8192];
    private int pos;
    private int end;
    private int bits;
    /** The number of pending bits; they are loaded a whole byte at a time. */
    int bitCount;

    BitReader(InputStream in) {
        this.in = in;
    }

    final int peekBits(int count) {
        while (bitCount < count) {
            if (pos == end) {
                pos = 0;
                try {
                    end = in.read(buffer, 0, buffer.length);
                } catch (IOException e) {
                    end = -1;
                }
                // a read error ends the input like the end of the file does
                if (end <= 0) {
                    end = 0;
                    return -1;
                }
            }
            bits |= (buffer[pos++] & 0xFF) << bitCount;
            bitCount += 8;
        }
        return bits & (1 << count) - 1;
    }

    final void skipBits(int count) {
        bits >>>= count;
        bitCount -= count;
    }
}
