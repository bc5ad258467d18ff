import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Writes a zip archive entry by entry; new entries are deflated. Huffman's writer writes
 * through one of these too.
 */
public final class FileSink {
    /** The order in which deflate sends the code length code lengths. */
    private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    private FileConnection connection;
    private OutputStream out;
    // bytes written so far, which is the offset of the next local header
    private int offset;
    // the central directory, built as the entries are written
    private ByteArrayOutputStream directory = new ByteArrayOutputStream();
    private int entryCount;
    // the new entry being written and its data, or null
    private FileEntry entry;
    private ByteArrayOutputStream data;
    private int method = 8;
    private int level = 9;

    public FileSink(String url) throws IOException {
        connection = (FileConnection) Connector.open(url);
        if (connection.exists()) {
            connection.truncate(0);
        } else {
            connection.create();
        }
        out = connection.openOutputStream();
    }

    /** 8 deflates the new entries, 0 stores them. */
    public final void setMethod(int method) {
        this.method = method;
    }

    /** The match search tries up to 1 << level earlier places. */
    public final void setLevel(int level) {
        this.level = level;
    }

    /** Finishes the previous entry and starts a new one. */
    public final void putNextEntry(String name) {
        closeEntry();
        entry = new FileEntry(name);
        data = new ByteArrayOutputStream();
    }

    public final void write(byte[] data) {
        this.data.write(data, 0, data.length);
    }

    /** Copies the source's current entry, compressed bytes unchanged where it can, under its current name. */
    public final void copyEntry(FileEntry entry, FileSource source) {
        closeEntry();
        if ((entry.flags & 8) != 0) {
            // Its compressed size follows the data, so the entry is compressed anew.
            putNextEntry(entry.name);
            write(source.readEntry());
            closeEntry();
            return;
        }
        writeEntry(entry, source.readRaw(), 0);
    }

    /** Finishes the last entry and writes the central directory and its end record. */
    public final void close() {
        closeEntry();
        int size = directory.size();
        put(directory, 0x06054B50, 4);
        put(directory, 0, 4);
        put(directory, entryCount, 2);
        put(directory, entryCount, 2);
        put(directory, size, 4);
        put(directory, offset, 4);
        put(directory, 0, 2);
        try {
            directory.writeTo(out);
            out.close();
            connection.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** Compresses and writes the entry started by putNextEntry, if there is one. */
    final void closeEntry() {
        if (entry == null) {
            return;
        }
        byte[] bytes = data.toByteArray();
        Crc32 crc = new Crc32();
        crc.update(bytes, 0, bytes.length);
        entry.crc = (int) crc.getCrc();
        entry.size = bytes.length;
        entry.method = (short) method;
        Calendar now = Calendar.getInstance();
        entry.modTime = now.get(Calendar.YEAR) - 1980 << 25 | now.get(Calendar.MONTH) + 1 << 21
                | now.get(Calendar.DAY_OF_MONTH) << 16 | now.get(Calendar.HOUR_OF_DAY) << 11
                | now.get(Calendar.MINUTE) << 5 | now.get(Calendar.SECOND) >> 1;
        if (method == 8) {
            bytes = deflate(bytes);
        }
        entry.compressedSize = bytes.length;
        writeEntry(entry, bytes, 0);
        entry = null;
        data = null;
    }

    /**
     * Writes the local header and entry.compressedSize bytes of data from start, and adds the
     * entry to the central directory. Names are written in UTF-8 (flag bit 11).
     */
    final void writeEntry(FileEntry entry, byte[] bytes, int start) {
        try {
            byte[] name = entry.name.getBytes("UTF-8");
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeHeader(header, 0x04034B50, entry, name);
            writeHeader(directory, 0x02014B50, entry, name);
            header.writeTo(out);
            out.write(bytes, start, entry.compressedSize);
            offset += header.size() + entry.compressedSize;
            entryCount++;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // A central directory record differs from a local header by the version made by, and by the
    // comment length, disk, attributes and local header offset after the extra field length.
    private void writeHeader(ByteArrayOutputStream header, int signature, FileEntry entry, byte[] name) {
        boolean central = signature == 0x02014B50;
        put(header, signature, 4);
        if (central) {
            put(header, 20, 2);
        }
        put(header, 20, 2);
        put(header, 0x0800, 2);
        put(header, entry.method, 2);
        put(header, entry.modTime, 4);
        put(header, entry.crc, 4);
        put(header, entry.compressedSize, 4);
        put(header, entry.size, 4);
        put(header, name.length, 2);
        put(header, 0, central ? 12 : 2);
        if (central) {
            put(header, offset, 4);
        }
        header.write(name, 0, name.length);
    }

    // little-endian
    private static void put(ByteArrayOutputStream stream, int value, int count) {
        for (; count > 0; count--) {
            stream.write(value);
            value >>= 8;
        }
    }

    /**
     * Deflates data: LZ77 matches found through hash chains, sent in dynamic Huffman blocks of
     * at most 16384 symbols, so that no frequency overflows a short.
     */
    private byte[] deflate(byte[] data) {
        BitWriter writer = new BitWriter();
        HuffmanTree literals = new HuffmanTree(286, 257, 15, writer);
        HuffmanTree distances = new HuffmanTree(30, 1, 15, writer);
        HuffmanTree lengths = new HuffmanTree(19, 4, 7, writer);
        // head[hash] and prev[position & 32767] hold positions + 1, so 0 ends a chain
        int[] head = new int[8192];
        int[] prev = new int[32768];
        // a literal byte, or distance << 9 | length for a match
        int[] symbols = new int[16384];
        int count = 0;
        int pos = 0;
        int end = data.length;
        do {
            int best = 0;
            int bestDistance = 0;
            if (pos + 2 < end) {
                // a distance of 32767 at most, so a chain never reads the slot just written
                int candidate = insert(data, pos, head, prev);
                for (int tries = 1 << level; candidate >= 0 && pos - candidate < 32768 && tries > 0; tries--) {
                    int max = end - pos < 258 ? end - pos : 258;
                    int n = 0;
                    while (n < max && data[candidate + n] == data[pos + n]) {
                        n++;
                    }
                    if (n > best) {
                        best = n;
                        bestDistance = pos - candidate;
                        if (n == max) {
                            break;
                        }
                    }
                    candidate = prev[candidate & 32767] - 1;
                }
            }
            if (best >= 3) {
                symbols[count++] = bestDistance << 9 | best;
                literals.freq[257 + code(Huffman.lengthCodes, best)]++;
                distances.freq[code(Huffman.distanceCodes, bestDistance)]++;
                // the places inside the match join the chains too
                while (--best > 0) {
                    if (++pos + 2 < end) {
                        insert(data, pos, head, prev);
                    }
                }
                pos++;
            } else if (pos < end) {
                symbols[count] = data[pos++] & 0xFF;
                literals.freq[symbols[count++]]++;
            }
            if (count == symbols.length || pos == end) {
                writeBlock(writer, literals, distances, lengths, symbols, count, pos == end);
                count = 0;
            }
        } while (pos < end);
        // pad the last byte
        writer.writeBits(0, 7);
        return writer.out.toByteArray();
    }

    // Puts pos at the head of its chain and returns the position that was there, or -1.
    private static int insert(byte[] data, int pos, int[] head, int[] prev) {
        int hash = ((data[pos] & 0xFF) << 6 ^ (data[pos + 1] & 0xFF) << 3 ^ data[pos + 2] & 0xFF) & 8191;
        prev[pos & 32767] = head[hash];
        head[hash] = pos + 1;
        return prev[pos & 32767] - 1;
    }

    // The index of the pair in a table of {extra bits, base} pairs whose range holds value.
    private static int code(int[] table, int value) {
        int i = (table.length >> 1) - 1;
        while (table[i << 1 | 1] > value) {
            i--;
        }
        return i;
    }

    private static void writeBlock(BitWriter writer, HuffmanTree literals, HuffmanTree distances, HuffmanTree lengths,
            int[] symbols, int count, boolean last) {
        literals.freq[256]++;
        literals.buildTree();
        distances.buildTree();
        literals.scanTreeLengths(lengths);
        distances.scanTreeLengths(lengths);
        lengths.buildTree();
        int lengthCount = 19;
        while (lengthCount > 4 && lengths.codeLengths[CODE_LENGTH_ORDER[lengthCount - 1]] == 0) {
            lengthCount--;
        }
        // BFINAL, then BTYPE 2 (dynamic)
        writer.writeBits(last ? 5 : 4, 3);
        writer.writeBits(literals.maxCode - 257, 5);
        writer.writeBits(distances.maxCode - 1, 5);
        writer.writeBits(lengthCount - 4, 4);
        for (int i = 0; i < lengthCount; i++) {
            writer.writeBits(lengths.codeLengths[CODE_LENGTH_ORDER[i]], 3);
        }
        lengths.generateCodes();
        literals.sendTreeLengths(lengths);
        distances.sendTreeLengths(lengths);
        literals.generateCodes();
        distances.generateCodes();
        for (int i = 0; i < count; i++) {
            int symbol = symbols[i];
            if (symbol < 256) {
                literals.writeSymbol(symbol);
            } else {
                int length = symbol & 511;
                int c = code(Huffman.lengthCodes, length);
                literals.writeSymbol(257 + c);
                writer.writeBits(length - Huffman.lengthCodes[c << 1 | 1], Huffman.lengthCodes[c << 1]);
                int distance = symbol >>> 9;
                c = code(Huffman.distanceCodes, distance);
                distances.writeSymbol(c);
                writer.writeBits(distance - Huffman.distanceCodes[c << 1 | 1], Huffman.distanceCodes[c << 1]);
            }
        }
        literals.writeSymbol(256);
        literals.reset();
        distances.reset();
        lengths.reset();
    }
}
