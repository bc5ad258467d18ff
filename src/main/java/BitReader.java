/**
 * The input bits of a deflate stream, low bit first.
 */
final class BitReader {
    final int peekBits(int count) {
        return -1; // TODO #4
    }

    final void skipBits(int count) {
        // TODO #4
    }
}
