/*
 * Loads a whole ZIP archive into memory, either from a file connection or from a jar resource, and
 * reads its central directory into a Vector of FileEntry objects. Entries are extracted by copying
 * stored bytes or by running a deflate decoder kept in this class. inflate() is a small state
 * machine: it pulls bytes from data through readBytes into a 64-bit bit buffer, reads Huffman
 * tables built by the Huffman helper, and writes each decoded byte both to outBuffer and to a 32
 * KB circular window used for back references. extractEntry moves readPos to an entry's data,
 * resets the decoder and drains outBuffer until the entry's size is filled. All decoding state
 * lives in the instance, so one instance decodes one entry at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ZipArchive {
    /**
     * Set once readBytes finds no data left, after which fillBitBuffer adds nothing.
     */
    private boolean endOfInput;
    /**
     * Staging area for one refill of the bit buffer, which never takes more than seven bytes.
     */
    private byte[] scratch = new byte[8];
    /**
     * Circular history of decoded bytes; 32768 is deflate's largest back-reference distance, and
     * positions wrap with & 32767.
     */
    private byte[] window = new byte[32768];
    private int windowPos;
    /**
     * Slot 0 holds this instance as a placeholder until a META-INF/MANIFEST.MF entry replaces it;
     * real entries follow from slot 1.
     */
    private Vector entries;
    public byte[] data;
    private int dataLength;
    /**
     * One cursor shared by directory parsing, local-header reading and the decoder's input.
     */
    private int readPos;
    private int blockType;
    private boolean lastBlock;
    // [0] holds the pending input bits, [1] the number of valid bits
    private long[] bitBuffer;
    /**
     * Write end of decoded output in outBuffer; outRead is where callers have consumed up to, so
     * outRead never passes outPos.
     */
    private int outPos;
    /**
     * Where the current inflate call began writing, used to add that call's output to totalOut.
     */
    private int outStart;
    private int outRead;
    /**
     * 0 reads a block header, 1 decodes the block body, 2 finishes after the last block, 3 means
     * the stream is done.
     */
    private byte state;
    private short[] literalTable;
    /**
     * Bytes of the current stored block still to copy.
     */
    private int storedLength;
    private short[] distTable;
    private byte[] outBuffer;
    /**
     * Total decoded bytes, kept modulo 2^32.
     */
    private long totalOut;

    /**
     * Returns the names in directory order; slot 0 is skipped only while it still holds the
     * placeholder, so a manifest found in the archive is listed first. An archive with no readable
     * directory leaves entries null and is reported as invalid.
     */
    public static StringList listEntries(String file) throws IOException {
         ZipArchive zip = new ZipArchive(file);
         Vector list = zip.entries;
         StringList names = new StringList();
         int count;
         if (list != null) {
            count = list.size();
            int start = (list.elementAt(0) == zip) ? 1 : 0;
            for (int i = start; i < count; ++i) {
               names.add(((FileEntry) list.elementAt(i)).name);
           }
            // The arrays are released only on the success path.
            zip.release();
            return names;
         } else {
            throw new IOException("Invalid ZIP file");
        }
    }

    public ZipArchive(String name) throws IOException {
        // A name starting with "/" is read as a jar resource; any other name is passed to
        // Connector.open as it is.
        this(((name.startsWith("/")) ? readResourceBytes(name) : readFileBytes(name)), 0, false, true);
    }

    /**
     * Returns null when the target is missing, a directory or unreadable, or when any Throwable
     * occurs; the constructor turns that null into an IOException.
     */
    private static byte[] readFileBytes(String path) {
        byte[] data = null;
        FileConnection fc = null;
        DataInputStream in = null;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ);
            if (fc.exists() && !fc.isDirectory() && fc.canRead()) {
                // The whole file is held in memory, sized from fileSize() cast to int.
                data = new byte[(int) fc.fileSize()];
                in = fc.openDataInputStream();
                in.readFully(data);
                in.close();
            }
        } catch (Throwable e) {
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException ig) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ig) {
                }
            }
            return null;
        }
        if (fc != null) {
            try {
                fc.close();
            } catch (IOException ig) {
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException ig) {
            }
        }
        return data;
    }

    private static byte[] readResourceBytes(String resource) {
        byte[] data = null;
        InputStream in;
        // Returns null when the resource is not found.
        if ((in = resource.getClass().getResourceAsStream(resource)) != null) {
            try {
                // available() may be less than the whole resource, so it is read to its end.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads one byte at a time until the stream reports its end.
                for (int b; (b = in.read()) != -1;) {
                    out.write(b);
                }
                data = out.toByteArray();
                in.close();
            } catch (Throwable e) {
                try {
                    in.close();
                } catch (Throwable ig) {
                }
                return null;
            }
            try {
                in.close();
                return data;
            } catch (Throwable ignored) {
                return data;
            }
        }
        return null;
    }

    private ZipArchive(final byte[] buffer, final int bufSize, final boolean buffered, final boolean readDirectory) throws IOException {
        this(buffer, 1024, 0, false, true);
    }

    private ZipArchive(byte[] buffer, int bufSize, int offset, boolean buffered, boolean readDirectory) throws IOException {
        // Both read helpers signal failure with null.
        if (buffer == null) {
            throw new IOException("File read failed");
        }
        // Fewer than 23 bytes is rejected before any scan, since the end record alone takes 22.
        if (readDirectory && buffer.length < 23) {
            throw new IOException("Invalid ZIP file");
        }
        this.readPos = 0;
        this.data = buffer;
        this.dataLength = buffer.length;
        if (readDirectory) {
            // The result is not checked; a failed parse just leaves entries null.
            this.readDirectory();
        }
        this.resetState();
        // Allocates the literal/length table (1152 entries), distance table (128) and output
        // buffer (1324 bytes); outBuffer minus the 300-byte headroom inflate keeps is 1024.
        this.literalTable = new short['\u0480'];
        this.distTable = new short['\u0080'];
        this.outBuffer = new byte['\u052c'];
    }

    /**
     * Clears decoder progress so the next entry starts at a block header with an empty bit buffer;
     * the new bitBuffer drops bits left from a previous entry.
     */
    private void resetState() {
        this.endOfInput = false;
        this.state = 0;
        this.bitBuffer = new long[2];
        this.windowPos = 0;
        this.totalOut = 0L;
        this.outPos = 0;
        this.outStart = 0;
        this.outRead = 0;
    }

    /**
     * After this, any extraction reaches null data and extractEntry returns null.
     */
    public final void release() {
        this.data = null;
        this.entries = null;
        this.bitBuffer = null;
        this.literalTable = null;
        this.distTable = null;
    }

    /**
     * Reads len bytes from the circular window, splitting the copy at its end; for example start
     * 32760 and len 16 take 8 bytes from the end and 8 from index 0.
     */
    private void copyFromWindow(int start, int len, byte[] out, int off) {
        if (start + len < this.window.length) {
            System.arraycopy(this.window, start, out, off + 0, len);
        } else {
            System.arraycopy(this.window, start, out, off + 0, this.window.length - start);
            System.arraycopy(this.window, 0, out, this.window.length - start + off, len - (this.window.length - start));
        }
    }

    /**
     * Writes into the circular window with the same split as copyFromWindow.
     */
    private void copyToWindow(int start, int len, byte[] in, int off) {
        if (len + start < this.window.length) {
            System.arraycopy(in, off, this.window, start, len);
        } else {
            System.arraycopy(in, off, this.window, start, this.window.length - start);
            System.arraycopy(in, off + (this.window.length - start), this.window, 0, len - (this.window.length - start));
        }
    }

    // Decodes deflate data into outBuffer until it is nearly full or the stream ends.
    private void inflate() throws IOException {
        // Deflate's order for the code-length-code lengths; clIndices maps each of the 19 symbols
        // to itself.
        int[] codeLengthOrder = new int[] {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
        int[] clIndices = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
        byte[] out = this.outBuffer;
        // Moves unread bytes to the front; with outRead 1000 and outPos 1200, 200 bytes move and
        // outPos becomes 200.
        System.arraycopy(out, this.outRead, out, 0, this.outPos - this.outRead);
        this.outPos -= this.outRead;
        this.outRead = 0;
        this.outStart = this.outPos;
        // The bit buffer is only topped up outside a stored block, whose bytes are copied straight
        // from data and would be lost if pulled into bits.
        if (this.storedLength == 0 && this.bitBuffer[1] < 15L) {
            this.fillBitBuffer();
        }
        // Each pass decodes one symbol and runs while more than 300 bytes are free, enough for
        // deflate's longest match of 258, while input remains and the stream is not done.
        while (out.length - this.outPos > 300 && (this.bitBuffer[1] > 0L || this.storedLength > 0) && this.state != 3) {
            if (this.state == 0) {
                ZipArchive ss = this;
                int[] distCodes = new int[30];
                int[] distIndices = new int[30];
                byte[] distCodeLengths = new byte[30];
                int[] litCodes = new int[286];
                int[] litIndices = new int[286];
                byte[] litCodeLengths = new byte[286];
                // One final-block bit, then two bits of block type.
                ss.lastBlock = (ss.readBits(1L) == 1);
                ss.blockType = ss.readBits(2L);
                // Type 3 is reserved in deflate; the exception reaches extractEntry, which returns
                // null.
                if (ss.blockType == 3) {
                    throw new IllegalArgumentException();
                }
                if (ss.blockType == 1) {
                    // Type 1 uses deflate's fixed codes, so no table comes from the stream.
                    Huffman.fixedCodes(litCodes, litCodeLengths, distCodes, distCodeLengths);
                    int j = 0;
                    while (j < 286) {
                        litIndices[j] = j;
                        j++;
                    }
                    for (j = 0; j < 30; j++) {
                        distIndices[j] = j;
                    }
                    Huffman.buildTable(litCodes, litCodeLengths, litIndices, ss.literalTable);
                    Huffman.buildTable(distCodes, distCodeLengths, distIndices, ss.distTable);
                } else if (ss.blockType == 2) {
                    // Header counts: litCount + 257 literal/length lengths, distCount + 1 distance
                    // lengths and clCount + 4 code-length lengths.
                    int litCount = ss.readBits(5L);
                    int distCount = ss.readBits(5L);
                    int clCount = ss.readBits(4L);
                    byte[] clCodeLengths = new byte[19];
                    int[] clCodes = new int[19];
                    int pos = 0;
                    // Lengths not sent stay zero, meaning those code-length symbols are unused.
                    while (pos < clCount + 4) {
                        clCodeLengths[codeLengthOrder[pos]] = (byte)ss.readBits(3L);
                        ++pos;
                    }
                    Huffman.prepareCodes(clCodes, clCodeLengths);
                    Huffman.assignCodes(clCodes, clCodeLengths);
                    short[] table = new short[76];
                    Huffman.buildTable(clCodes, clCodeLengths, clIndices, table);
                    pos = 0;
                    // The local arrays are new and already zero, so this only makes the starting
                    // state explicit.
                    while (pos < litCodeLengths.length) {
                        litCodeLengths[pos] = 0;
                        ++pos;
                    }
                    pos = 0;
                    while (pos < distCodeLengths.length) {
                        distCodeLengths[pos] = 0;
                        ++pos;
                    }
                    byte lastLength = 0;
                    pos = 0;
                    // One run covers both length lists; litCount 29 and distCount 29 give 286 + 30
                    // = 316 lengths.
                    while (pos < litCount + 257 + distCount + 1) {
                        if (ss.bitBuffer[1] < 15L) {
                            ss.fillBitBuffer();
                        }
                        int repeat;
                        // Symbols below 16 are lengths; 16 repeats the previous length 3 to 6
                        // times; 17 gives 3 to 10 zeros; 18 gives 11 to 138 zeros, for example 127
                        // in its 7 extra bits gives 138.
                        if ((repeat = Huffman.decodeSymbol(ss.bitBuffer, table)) < 16) {
                            lastLength = (byte)repeat;
                            repeat = 1;
                        } else if (repeat == 16) {
                            repeat = 3 + ss.readBits(2L);
                        } else if (repeat == 17) {
                            lastLength = 0;
                            repeat = 3 + ss.readBits(3L);
                        } else if (repeat == 18) {
                            lastLength = 0;
                            repeat = 11 + ss.readBits(7L);
                        }
                        int i = 0;
                        while (i < repeat) {
                            // Positions below litCount + 257 fill the literal lengths and the rest
                            // fill the distance lengths, so one run may span both lists.
                            if (pos < litCount + 257) {
                                litCodeLengths[pos] = lastLength;
                            } else {
                                distCodeLengths[pos - (litCount + 257)] = lastLength;
                            }
                            ++i;
                            ++pos;
                        }
                    }
                    // The same prepareCodes, assignCodes and buildTable sequence turns each length
                    // list into the table decodeSymbol reads.
                    Huffman.prepareCodes(litCodes, litCodeLengths);
                    pos = 0;
                    while (pos < litIndices.length) {
                        litIndices[pos] = pos;
                        ++pos;
                    }
                    Huffman.assignCodes(litCodes, litCodeLengths);
                    Huffman.buildTable(litCodes, litCodeLengths, litIndices, ss.literalTable);
                    int j = 0;
                    while (j < distCodes.length) {
                        distIndices[j] = j;
                        j++;
                    }
                    Huffman.prepareCodes(distCodes, distCodeLengths);
                    Huffman.assignCodes(distCodes, distCodeLengths);
                    Huffman.buildTable(distCodes, distCodeLengths, distIndices, ss.distTable);
                } else {
                    // Type 0 is a stored block: bits left from a partly used byte are dropped,
                    // then LEN and its complement NLEN are read.
                    ss.readBits(ss.bitBuffer[1] & 7L);
                    int low = ss.readBits(8L);
                    ss.storedLength = low | ss.readBits(8L) << 8;
                    if (ss.bitBuffer[1] < 15L) {
                        ss.fillBitBuffer();
                    }
                    low = ss.readBits(8L);
                    int complement = low | ss.readBits(8L) << 8;
                    // LEN and NLEN must sum to 65535; LEN 5 needs NLEN 65530.
                    if (ss.storedLength + complement != 65535) {
                        throw new IOException("Ошибке в файле заголовка");
                    }
                    // Whole bytes already moved into the bit buffer are emitted first; the rest of
                    // the block is copied from data in state 1.
                    while (ss.bitBuffer[1] != 0L && ss.storedLength > 0) {
                        int value = ss.readBits(8L);
                        ss.window[ss.windowPos] = (byte)value;
                        ss.windowPos = (ss.windowPos + 1 & 32767);
                        ss.outBuffer[ss.outPos] = (byte)value;
                        ++ss.outPos;
                        --ss.storedLength;
                    }
                }
                // The header is done either way, so the next step decodes the body.
                this.state = 1;
            }
            if (this.state == 1) {
                int r;
                if (this.blockType == 0) {
                    if (this.storedLength > 0) {
                        // Copies as much of the block as fits; 1024 bytes free and 5000 left copy
                        // 1024 now and the rest on later calls.
                        r = out.length - this.outPos > this.storedLength ? this.storedLength : out.length - this.outPos;
                        r = this.readBytes(out, this.outPos, r);
                        this.copyToWindow(this.windowPos, r, out, this.outPos);
                        this.outPos += r;
                        this.windowPos = (this.windowPos + r & 32767);
                        this.storedLength -= r;
                    } else {
                        // A finished stored block leads to the end state after the last block, or
                        // to the next header.
                        if (this.lastBlock) {
                            this.state = 2;
                        } else {
                            this.state = 0;
                        }
                        // The next header is read as bits, so the buffer is refilled from the
                        // bytes after the raw copy.
                        if (this.bitBuffer[1] < 15L) {
                            this.fillBitBuffer();
                        }
                    }
                } else {
                    if (this.bitBuffer[1] < 15L) {
                        this.fillBitBuffer();
                    }
                    // Symbols below 256 are literal bytes, 256 ends the block, and 257 to 285
                    // start a back reference.
                    r = Huffman.decodeSymbol(this.bitBuffer, this.literalTable);
                    if (r < 256) {
                        this.window[this.windowPos] = (byte)r;
                        this.windowPos = (this.windowPos + 1 & 32767);
                        this.outBuffer[this.outPos] = (byte)r;
                        ++this.outPos;
                    } else if (r == 256) {
                        if (this.lastBlock) {
                            this.state = 2;
                        } else {
                            this.state = 0;
                        }
                    } else {
                        int lengthExtra, distExtra, distIndex, backRef, rest, length, distance;
                        if (r > 285) {
                            throw new IOException("Недопустимые данные");
                        }
                        // lengthCodes holds pairs per symbol: the extra-bit count at the even
                        // index and the base at the odd one; symbol 257 uses indexes 0 and 1.
                        lengthExtra = this.readBits(Huffman.lengthCodes[r - 257 << 1]);
                        length = lengthExtra + Huffman.lengthCodes[r - 257 << 1 | 0x1];
                        if (this.bitBuffer[1] < 15L) {
                            this.fillBitBuffer();
                        }
                        // The distance symbol is decoded and turned into a distance from
                        // distanceCodes pairs the same way.
                        distIndex = Huffman.decodeSymbol(this.bitBuffer, this.distTable);
                        distExtra = this.readBits(Huffman.distanceCodes[distIndex << 1]);
                        distance = distExtra + Huffman.distanceCodes[distIndex << 1 | 0x1];
                        int d = 0;
                        // The source start wraps to the window's end when needed. Overlapping
                        // references are copied in chunks of distance bytes from the same start,
                        // which repeats the pattern: distance 2 and length 5 copy two 2-byte
                        // chunks, then a rest of 1.
                        for (backRef = this.windowPos - distance + ((this.windowPos - distance < 0) ? this.window.length : 0); d < length / distance; ++d) {
                            this.copyFromWindow(backRef, distance, this.outBuffer, this.outPos);
                            this.copyToWindow(this.windowPos, distance, this.outBuffer, this.outPos);
                            this.outPos += distance;
                            this.windowPos = (this.windowPos + distance & 32767);
                        }
                        rest = length - distance * (length / distance);
                        this.copyFromWindow(backRef, rest, this.outBuffer, this.outPos);
                        this.copyToWindow(this.windowPos, rest, this.outBuffer, this.outPos);
                        this.outPos += rest;
                        this.windowPos = (this.windowPos + rest & 32767);
                    }
                    // Topping up here keeps at least 15 bits ready for the next symbol.
                    if (this.bitBuffer[1] < 15L) {
                        this.fillBitBuffer();
                    }
                }
            }
            // After the last block the output is counted, the bit position moves to a byte
            // boundary and eight further bytes are read and discarded.
            if (this.state == 2) {
                this.state = 3;
                this.totalOut = (this.totalOut + (this.outPos - this.outStart)) & 0xFFFFFFFFL;
                this.readBits(this.bitBuffer[1] & 7L);
                this.readBits(8L);
                this.readBits(8L);
                this.readBits(8L);
                this.readBits(8L);
                this.readBits(8L);
                this.readBits(8L);
                this.readBits(8L);
                this.readBits(8L);
            }
        }
        // State 3 was already counted in the end step, so it is not added twice.
        if (this.state != 3) {
            this.totalOut = (this.totalOut + (this.outPos - this.outStart)) & 0xFFFFFFFFL;
        }
    }

    /**
     * Takes count bits from the low end of the buffer, as deflate packs them; a count of 0 returns
     * 0 and leaves the buffer untouched, which suits codes with no extra bits.
     */
    private int readBits(final long count) {
        if (count == 0L) {
            return 0;
        }
        if (this.bitBuffer[1] < count) {
            this.fillBitBuffer();
        }
        // The mask keeps the low count bits; count 3 gives mask 7.
        final int value = (int)(this.bitBuffer[0] & (1 << (int)count) - 1);
        this.bitBuffer[0] >>>= (int)count;
        this.bitBuffer[1] -= count;
        return value;
    }

    private void fillBitBuffer() {
        if (!this.endOfInput) {
            // Adds whole bytes while keeping the total under 64 bits: 3 bits held loads 7 bytes
            // (59 bits), 15 bits held loads 6 (63 bits).
            final int length = (int)(8L - this.bitBuffer[1] / 8L - 1L);
            int read;
            if ((read = this.readBytes(this.scratch, 0, length)) == -1) {
                this.endOfInput = true;
            }
            for (int i = 0; i < read; ++i) {
                // Clears the 8-bit slot the next byte goes into before it is ORed in.
                this.bitBuffer[0] &= ~(255L << (int)this.bitBuffer[1]);
                // Bytes are signed in Java, so negative values get 256 added to become 0 to 255.
                if (this.scratch[i] < 0) {
                    this.bitBuffer[0] |= (long)(this.scratch[i] + 256) << (int)this.bitBuffer[1];
                }
                else {
                    this.bitBuffer[0] |= (long)this.scratch[i] << (int)this.bitBuffer[1];
                }
                this.bitBuffer[1] += 8L;
            }
        }
    }
    
 
    final void setReadPos(final int readPos) {
        this.readPos = readPos;
    }

    /**
     * Returns -1 once no bytes remain, otherwise the smaller of wanted and what is left.
     */
    private int clampAvailable(final int wanted) {
        final int available;
        if ((available = this.dataLength - this.readPos) == 0) {
            return -1;
        }
        if (wanted > available) {
            return available;
        }
        return wanted;
    }
    
    final int getReadPos() {
        return this.readPos;
    }
    
    final void skip(final int count) {
        this.readPos += count;
    }
    
    /**
     * Returns -1 when the data is exhausted, and copies nothing unless the count is positive.
     */
    private int readBytes(final byte[] buffer, final int offset, final int length) {
        int count;
        if ((count = this.clampAvailable(length)) > 0) {
            System.arraycopy(this.data, this.readPos, buffer, offset, count);
            this.readPos += count;
        }
        return count;
    }
    
    /**
     * Little-endian, as ZIP stores its fields.
     */
    final int readUnsignedShort() {
        return (this.data[this.readPos++] & 0xFF) | (this.data[this.readPos++] & 0xFF) << 8;
    }
    
    /**
     * Little-endian; values of 2^31 and up come back negative, so callers compare them masked to
     * 32 bits.
     */
    private int readInt() {
        final byte[] data = this.data;
        return (data[this.readPos++] & 0xFF) | (data[this.readPos++] & 0xFF) << 8 | (data[this.readPos++] & 0xFF) << 16 | (data[this.readPos++] & 0xFF) << 24;
    }
    
    // Finds the end-of-central-directory record and reads the entry list from the central directory.
    private boolean readDirectory() {
        final byte[] data = this.data;
        int n;
        // Scans backwards from the last place a 22-byte end-of-central-directory record can start,
        // looking for its signature.
        for (n = this.dataLength - 22; n > 0 && (data[n] != 80 || data[n + 1] != 75 || data[n + 2] != 5 || data[n + 3] != 6); --n) {}
        // An end record found below offset 20, or none found, counts as a failed parse.
        if (n < 20) {
            return false;
        }
        // Offset 16 of the end record holds where the central directory starts.
        this.readPos = n + 16;
        final int directoryOffset = this.readInt();
        if (directoryOffset < 0 || directoryOffset > this.dataLength - 4) {
            return false;
        }
        this.readPos = directoryOffset;
        final Vector entries;
        (entries = new Vector()).addElement(this);
        this.entries = entries;
        // Each central directory header has at least 46 fixed bytes and begins with its signature;
        // parsing stops at the first mismatch.
        while (this.readPos >= 0 && this.readPos <= this.dataLength - 46 && (this.readInt() & 0xFFFFFFFFL) == 0x2014B50L) {
            final FileEntry fileEntry = new FileEntry(null);
            // Skips the signature's following version fields.
            this.skip(4);
            fileEntry.flags = this.readUnsignedShort();
            fileEntry.method = (short) this.readUnsignedShort();
            // Modification time and date are read together as one int.
            fileEntry.modTime = this.readInt();
            fileEntry.crc = this.readInt();
            fileEntry.compressedSize = this.readInt();
            fileEntry.size = this.readInt();
            fileEntry.nameLength = this.readUnsignedShort();
            final int extraLength = this.readUnsignedShort();
            final int commentLength = this.readUnsignedShort();
            // Skips disk number, internal attributes and external attributes.
            this.skip(8);
            fileEntry.headerOffset = this.readInt();
            // A name running past the data ends parsing, keeping the entries already read.
            if (fileEntry.nameLength > this.dataLength - this.readPos) {
                break;
            }
            fileEntry.readName(this.data, this.readPos, fileEntry.nameLength);
            this.skip(fileEntry.nameLength);
            // Directories are left out; a manifest replaces the placeholder, and a second manifest
            // would replace the first.
            if (!fileEntry.isDirectory()) {
                if (fileEntry.name.equals("META-INF/MANIFEST.MF")) {
                    entries.setElementAt(fileEntry, 0);
                }
                else {
                    entries.addElement(fileEntry);
                }
            }
            // Extra field and comment are skipped to reach the next header.
            this.skip(extraLength + commentLength);
        }
        return true;
    }
    
    /**
     * Null when the directory was not read.
     */
    public final Vector getEntries() {
        return this.entries;
    }
    
    /**
     * Returns the entry's bytes, or null when the header offset is out of range, the size is
     * negative, or anything throws while reading.
     */
    public final byte[] extractEntry(FileEntry fileEntry) {
        if (fileEntry.headerOffset < 0 || fileEntry.headerOffset > this.dataLength - 30 || fileEntry.size < 0) {
            return null;
        }
        // Offset 26 of the local header holds its name length, followed by the extra field length.
        this.readPos = fileEntry.headerOffset + 26;
        try {
            final byte[] bytes;
            // The output is sized from the central directory's uncompressed size; compressedSize
            // is not used.
            int size = (bytes = new byte[fileEntry.size]).length;
            // skip the local header's file name and extra field
            this.skip(this.readUnsignedShort() + this.readUnsignedShort());
            // Method 8 is deflate; any other method is copied as raw bytes.
            if (fileEntry.method == 8) {
                // Clears decoder state left from an earlier entry.
                this.resetState();
                int copied;
                // without new output the position steps back until the copy throws and null is returned
                for (int done = 0; size - done > 0; done += ((copied != 0) ? copied : -1)) {
                    final int remaining = size - done;
                    // Decoding is topped up while fewer than 1024 decoded bytes wait in outBuffer.
                    if (this.outPos - this.outRead < this.outBuffer.length - 300) {
                        this.inflate();
                    }
                    if (this.outPos - this.outRead < this.outBuffer.length - 300) {
                        this.inflate();
                    }
                    final int available = this.outPos - this.outRead;
                    // Takes whatever is ready, up to what the entry still needs.
                    copied = (remaining > available) ? available : remaining;
                    System.arraycopy(this.outBuffer, this.outRead, bytes, done, copied);
                    this.outRead += copied;
                }
            }
            else {
                int count;
                // Copies up to size bytes; if the data ends first, the rest of the array stays
                // zero.
                if ((count = this.clampAvailable(size)) > 0) {
                    System.arraycopy(this.data, this.readPos, bytes, 0, count);
                    this.readPos += count;
                }
            }
            return bytes;
        }
        catch (Throwable t) {
            return null;
        }
    }

}
