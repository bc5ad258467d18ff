import java.io.IOException;

/**
 * Huffman code tables for ZipArchive's inflater, and the writer of archives in the same style.
 */
public final class Huffman {
    public static final int[] lengthCodes = new int[58]; // TODO #4
    public static final int[] distanceCodes = new int[60]; // TODO #4

    public static void fixedCodes(int[] litCodes, byte[] litLengths, int[] distCodes, byte[] distLengths) {
        // TODO #4
    }

    public static void prepareCodes(int[] codes, byte[] lengths) {
        // TODO #4
    }

    public static void assignCodes(int[] codes, byte[] lengths) {
        // TODO #4
    }

    public static void buildTable(int[] codes, byte[] lengths, int[] symbols, short[] table) {
        // TODO #4
    }

    public static int decodeSymbol(long[] bitBuffer, short[] table) {
        return -1; // TODO #4
    }

    public Huffman(String url) throws IOException {
        // TODO #4
    }

    public final void putNextEntry(String name) {
        // TODO #4
    }

    public final void write(byte[] data) {
        // TODO #4
    }

    public final void closeEntry() {
        // TODO #4
    }

    public final void copyEntry(FileEntry entry, ZipArchive archive) {
        // TODO #4
    }

    public final void close() {
        // TODO #4
    }
}
