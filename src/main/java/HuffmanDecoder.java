/**
 * Decodes the symbols of one canonical Huffman code given by its code lengths.
 */
final class HuffmanDecoder {
    HuffmanDecoder(byte[] lengths, int count) {
        // TODO #4
    }

    final int decode(BitReader reader) {
        return -1; // TODO #4
    }
}
