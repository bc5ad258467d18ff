final class BitReverser {
    static short reverse(int value) {
        return 0; // TODO #4
    }
}
