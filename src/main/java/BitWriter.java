import java.io.ByteArrayOutputStream;

/**
 * Collects the output bits of a deflate stream, low bit first.
 */
final class BitWriter {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    // pending bits, fewer than 8 between calls
    private int bits;
    private int bitCount;

    final void writeBits(int bits, int count) {
        this.bits |= bits << bitCount;
        bitCount += count;
        while (bitCount >= 8) {
            out.write(this.bits);
            this.bits >>>= 8;
            bitCount -= 8;
        }
    }
}
