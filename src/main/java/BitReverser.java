final class BitReverser {
    /**
     * Reverses the low 16 bits of value, so a left-aligned canonical code comes out low bit
     * first.
     */
    static short reverse(int value) {
        int result = 0;
        for (int i = 0; i < 16; i++) {
            result = result << 1 | value & 1;
            value >>= 1;
        }
        return (short) result;
    }
}
