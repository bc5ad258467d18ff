/**
 * Decodes the symbols of one canonical Huffman code given by its code lengths.
 */
final class HuffmanDecoder {
    // counts[n]: the number of codes of length n
    private final int[] counts = new int[16];
    // the symbols ordered by code length, then by value, which is the order of their codes
    private final short[] symbols;

    HuffmanDecoder(byte[] lengths, int count) {
        symbols = new short[count];
        int[] offsets = new int[16];
        for (int i = 0; i < count; i++) {
            counts[lengths[i]]++;
        }
        for (int n = 1; n < 15; n++) {
            offsets[n + 1] = offsets[n] + counts[n];
        }
        for (int i = 0; i < count; i++) {
            if (lengths[i] != 0) {
                symbols[offsets[lengths[i]]++] = (short) i;
            }
        }
    }

    /**
     * Reads one code a bit at a time. Returns -1 and consumes nothing when the input ends first,
     * and also for a bit string that no code starts with (possible in an incomplete code).
     */
    final int decode(BitReader reader) {
        // code: the bits read so far, first bit highest; first: the first code of this length
        int code = 0;
        int first = 0;
        int index = 0;
        for (int n = 1; n < 16; n++) {
            int bits = reader.peekBits(n);
            if (bits < 0) {
                return -1;
            }
            code |= bits >>> n - 1 & 1;
            if (code - first < counts[n]) {
                reader.skipBits(n);
                return symbols[index + code - first];
            }
            index += counts[n];
            first = first + counts[n] << 1;
            code <<= 1;
        }
        return -1;
    }
}
