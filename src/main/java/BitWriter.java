/**
 * Collects the output bits of a deflate stream, low bit first.
 */
final class BitWriter {
    final void writeBits(int bits, int count) {
        // TODO #4
    }
}
