import java.io.IOException;

/**
 * Huffman code tables for ZipArchive's inflater, and the writer of archives in the same style.
 */
public final class Huffman {
    /** {extra bits, base length} for the length symbols 257 to 285. */
    public static final int[] lengthCodes = {
        0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 1, 11, 1, 13, 1, 15, 1, 17,
        2, 19, 2, 23, 2, 27, 2, 31, 3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115,
        5, 131, 5, 163, 5, 195, 5, 227, 0, 258
    };
    /** {extra bits, base distance} for the distance symbols 0 to 29. */
    public static final int[] distanceCodes = {
        0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13, 3, 17, 3, 25, 4, 33, 4, 49,
        5, 65, 5, 97, 6, 129, 6, 193, 7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537,
        10, 2049, 10, 3073, 11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577
    };

    private FileSink sink;

    /**
     * The codes of a fixed block, as set over all 288 literal/length symbols however many the
     * arrays hold: literals 0-143 take 8 bits, 144-255 9, 256-279 7 and the rest 8; every
     * distance takes 5.
     */
    public static void fixedCodes(int[] litCodes, byte[] litLengths, int[] distCodes, byte[] distLengths) {
        for (int i = 0; i < litLengths.length; i++) {
            litLengths[i] = (byte) (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
            litCodes[i] = i < 144 ? 48 + i : i < 256 ? 256 + i : i < 280 ? i - 256 : i - 88;
        }
        for (int i = 0; i < distLengths.length; i++) {
            distLengths[i] = 5;
            distCodes[i] = i;
        }
    }

    /**
     * First step of the canonical codes: codes[n] for n of 1 to 15 becomes the first code of
     * length n. The arrays always hold at least 16 symbols.
     */
    public static void prepareCodes(int[] codes, byte[] lengths) {
        for (int n = 0; n < 16; n++) {
            codes[n] = 0;
        }
        for (int i = 0; i < lengths.length; i++) {
            codes[lengths[i]]++;
        }
        // Example: lengths 2, 1, 3, 3 count one code of length 1, one of 2 and two of 3, which
        // start at 0, 10 and 110.
        int code = 0;
        int count = 0;
        for (int n = 1; n < 16; n++) {
            code = code + count << 1;
            count = codes[n];
            codes[n] = code;
        }
    }

    /**
     * Second step: each symbol with a length takes the next code of that length, in the order
     * of the symbols.
     */
    public static void assignCodes(int[] codes, byte[] lengths) {
        int[] next = new int[16];
        System.arraycopy(codes, 0, next, 0, 16);
        for (int i = 0; i < lengths.length; i++) {
            codes[i] = lengths[i] == 0 ? 0 : next[lengths[i]]++;
        }
    }

    /**
     * Builds a binary tree of the codes in table: node k holds the child for bit 0 at 2k and
     * for bit 1 at 2k + 1. A positive child is the next node; zero or less is a leaf holding
     * minus its symbol. The root is node 0, and a code of n bits adds at most n - 1 nodes.
     */
    public static void buildTable(int[] codes, byte[] lengths, int[] symbols, short[] table) {
        for (int i = 0; i < table.length; i++) {
            table[i] = 0;
        }
        short nodes = 1;
        for (int i = 0; i < lengths.length; i++) {
            int node = 0;
            for (int bit = lengths[i] - 1; bit > 0; bit--) {
                int slot = node << 1 | codes[i] >>> bit & 1;
                if (table[slot] <= 0) {
                    table[slot] = nodes++;
                }
                node = table[slot];
            }
            if (lengths[i] != 0) {
                table[node << 1 | codes[i] & 1] = (short) -symbols[i];
            }
        }
    }

    /**
     * Follows the tree from the root, one input bit at a time, to a leaf. A bit string that no
     * code starts with ends on an empty child and gives symbol 0.
     */
    public static int decodeSymbol(long[] bitBuffer, short[] table) {
        int node = 0;
        do {
            node = table[node << 1 | (int) bitBuffer[0] & 1];
            bitBuffer[0] >>>= 1;
            bitBuffer[1]--;
        } while (node > 0);
        return -node;
    }

    public Huffman(String url) throws IOException {
        sink = new FileSink(url);
    }

    public final void putNextEntry(String name) {
        sink.putNextEntry(name);
    }

    public final void write(byte[] data) {
        sink.write(data);
    }

    public final void closeEntry() {
        sink.closeEntry();
    }

    /**
     * Copies the entry's compressed bytes from the archive unchanged, under the entry's current
     * name.
     */
    public final void copyEntry(FileEntry entry, ZipArchive archive) {
        // skip the local header's fixed part, then its file name and extra field
        archive.setReadPos(entry.headerOffset + 26);
        archive.skip(archive.readUnsignedShort() + archive.readUnsignedShort());
        sink.writeEntry(entry, archive.data, archive.getReadPos());
    }

    public final void close() {
        sink.close();
    }
}
