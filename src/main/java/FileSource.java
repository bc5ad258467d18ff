import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads a zip archive in one forward pass over its local headers.
 */
public final class FileSource {
    public static String lastMessage = "";

    private static HuffmanDecoder fixedLiterals;
    private static HuffmanDecoder fixedDistances;

    private FileConnection connection;
    private InputStream in;
    // all input goes through it, the headers too
    private BitReader reader;
    // the entry nextEntry returned last, and whether its data is still unread
    private FileEntry entry;
    private boolean pending;
    // the current entry's bytes once read, compressed and as read
    private byte[] raw;
    private byte[] data;
    // the last header signature read, 0 if reading it failed
    private int signature;

    /**
     * The entry names, like ZipArchive.listEntries gives them: folders left out, the manifest
     * first. A file whose local headers do not end at a central directory is not taken as a zip.
     */
    public static StringList open(String url) throws IOException {
        lastMessage = "";
        FileSource source = new FileSource(url);
        StringList names = new StringList();
        FileEntry entry;
        while ((entry = source.nextEntry()) != null) {
            if (entry.name.equals("META-INF/MANIFEST.MF")) {
                names.items.insertElementAt(entry.name, 0);
            } else if (!entry.isDirectory()) {
                names.add(entry.name);
            }
        }
        source.close();
        if (source.signature != 0x02014B50 && source.signature != 0x06054B50) {
            lastMessage = "сигнатура " + Integer.toHexString(source.signature) + ", записей " + names.items.size();
            throw new IOException("Invalid ZIP file");
        }
        return names;
    }

    public FileSource(String url) throws IOException {
        connection = (FileConnection) Connector.open(url, Connector.READ);
        in = connection.openInputStream();
        reader = new BitReader(in);
    }

    /**
     * Reads the next local header, skipping the data of the current entry if it was not read.
     * Returns null at the central directory, and when the input ends or breaks off.
     */
    public final FileEntry nextEntry() {
        try {
            if (pending && (entry.flags & 8) != 0) {
                readEntry();
            } else if (pending) {
                readRaw();
            }
            entry = null;
            signature = 0;
            signature = readInt();
            if (signature != 0x04034B50) {
                return null;
            }
            FileEntry next = new FileEntry(null);
            read(16);
            next.flags = read(16);
            next.method = (short) read(16);
            next.modTime = readInt();
            next.crc = readInt();
            next.compressedSize = readInt();
            next.size = readInt();
            next.nameLength = read(16);
            int extraLength = read(16);
            next.readName(readBytes(next.nameLength), 0, next.nameLength);
            readBytes(extraLength);
            entry = next;
            pending = true;
            return next;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The current entry's data, stored or inflated. Sizes that follow the data (flag bit 3) are
     * read from the data descriptor after it.
     */
    public final byte[] readEntry() {
        if (!pending) {
            return data;
        }
        if (entry.method == 0) {
            return data = readRaw();
        }
        if ((entry.flags & 8) == 0) {
            // Inflated from the compressed bytes kept for a copyEntry after this read.
            BitReader input = reader;
            reader = new BitReader(new ByteArrayInputStream(readRaw()));
            data = inflate(entry.size);
            reader = input;
            return data;
        }
        pending = false;
        data = inflate(entry.size);
        int crc = readInt();
        entry.crc = crc == 0x08074B50 ? readInt() : crc;
        entry.compressedSize = readInt();
        entry.size = readInt();
        return data;
    }

    /** Sets the size of the read buffer; call it before the first nextEntry. */
    public final void setBufferSize(int size) {
        reader.buffer = new byte[size];
    }

    public final void close() {
        try {
            in.close();
            connection.close();
        } catch (IOException e) {
        }
    }

    /** The current entry's compressed bytes, as FileSink.copyEntry writes them. */
    final byte[] readRaw() {
        if (pending) {
            pending = false;
            raw = readBytes(entry.compressedSize);
        }
        return raw;
    }

    private int read(int count) {
        int value = reader.peekBits(count);
        if (value < 0) {
            throw new RuntimeException("EOF");
        }
        reader.skipBits(count);
        return value;
    }

    private int readInt() {
        return read(16) | read(16) << 16;
    }

    private byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) read(8);
        }
        return bytes;
    }

    // Inflates deflate blocks until the last one; the output serves as the window.
    private byte[] inflate(int size) {
        byte[] out = new byte[size];
        int n = 0;
        int last;
        do {
            last = read(1);
            int type = read(2);
            if (type == 0) {
                reader.skipBits(reader.bitCount & 7);
                int length = read(16);
                read(16);
                out = room(out, n + length);
                while (length-- > 0) {
                    out[n++] = (byte) read(8);
                }
                continue;
            }
            HuffmanDecoder literals = fixedLiterals;
            HuffmanDecoder distances = fixedDistances;
            if (type == 2) {
                DynamicBlockReader header = new DynamicBlockReader();
                if (!header.decode(reader)) {
                    throw new RuntimeException("EOF");
                }
                literals = header.buildLiteralDecoder();
                distances = header.buildDistanceDecoder();
            } else if (type == 3) {
                throw new RuntimeException("Недопустимые данные");
            } else if (literals == null) {
                byte[] lengths = new byte[288];
                byte[] distanceLengths = new byte[30];
                Huffman.fixedCodes(new int[288], lengths, new int[30], distanceLengths);
                literals = fixedLiterals = new HuffmanDecoder(lengths, 288);
                distances = fixedDistances = new HuffmanDecoder(distanceLengths, 30);
            }
            int symbol;
            while ((symbol = symbol(literals)) != 256) {
                if (symbol < 256) {
                    out = room(out, n + 1);
                    out[n++] = (byte) symbol;
                } else {
                    symbol = symbol - 257 << 1;
                    int length = Huffman.lengthCodes[symbol | 1] + read(Huffman.lengthCodes[symbol]);
                    symbol = symbol(distances) << 1;
                    int from = n - Huffman.distanceCodes[symbol | 1] - read(Huffman.distanceCodes[symbol]);
                    out = room(out, n + length);
                    while (length-- > 0) {
                        out[n++] = out[from++];
                    }
                }
            }
        } while (last == 0);
        // the rest of the last byte is padding
        reader.skipBits(reader.bitCount & 7);
        if (n < out.length) {
            byte[] data = new byte[n];
            System.arraycopy(out, 0, data, 0, n);
            out = data;
        }
        return out;
    }

    // The output array, grown when it holds fewer than size bytes.
    private static byte[] room(byte[] out, int size) {
        if (size <= out.length) {
            return out;
        }
        byte[] larger = new byte[Math.max(size, out.length * 2)];
        System.arraycopy(out, 0, larger, 0, out.length);
        return larger;
    }

    private int symbol(HuffmanDecoder decoder) {
        int symbol = decoder.decode(reader);
        if (symbol < 0) {
            throw new RuntimeException("EOF");
        }
        return symbol;
    }
}
