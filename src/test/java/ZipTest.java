/*
 * Checks the program's two ZIP writers (Huffman and FileSink) and its two readers (ZipArchive,
 * which reads the whole archive, and FileSource, which streams it). Archives made by each writer,
 * by java.util.zip and by hand-built deflate bits are read back through both readers and through
 * ZipFile, and entry names and bytes must match. Seeded generators make the test data repeatable.
 * Other tests cover the copying of compressed entries under new names, a file that is not a ZIP,
 * and the length limit of HuffmanTree codes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ZipTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emu.start();
    }

    private static String url(String rel) {
        return "file:///c/" + rel;
    }

    /** Words of a small random vocabulary: many short matches, some hundreds of KB make several blocks. */
    private static byte[] text(int size, long seed) {
        // Seeding makes the same size and seed give the same bytes every time.
        Random random = new Random(seed);
        String[] words = new String[300];
        for (int i = 0; i < words.length; i++) {
            StringBuilder word = new StringBuilder();
            // Each word has 3 to 10 letters, from a vocabulary of 300 words.
            for (int n = 3 + random.nextInt(8); n > 0; n--) {
                word.append((char) ('a' + random.nextInt(26)));
            }
            words[i] = word.toString();
        }
        StringBuilder text = new StringBuilder();
        while (text.length() < size) {
            // About one separator in nine is ".\n"; the rest are spaces.
            text.append(words[random.nextInt(words.length)]).append(random.nextInt(9) == 0 ? ".\n" : " ");
        }
        // The text is cut to the exact size; it is all ASCII, so each char becomes one byte.
        return text.substring(0, size).getBytes();
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // The size is used as the seed, so random(5000) always gives the same 5000 bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Raw deflate as ZipOutputStream makes it at this level. */
    private static byte[] deflate(byte[] data, int level) {
        // With nowrap set to true the output has no zlib header or checksum, matching the raw data
        // inside a ZIP entry.
        Deflater deflater = new Deflater(level, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        deflater.setInput(data);
        // The first loop drains the output while input is still pending; then finish() and the
        // second loop flush the final block.
        while (!deflater.needsInput()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.finish();
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        return out.toByteArray();
    }

    /**
     * An archive written by java.util.zip: "*.txt" and folders stored, "level0*" deflated at level 0
     * (stored blocks), the rest at the default level. Sizes go in the local headers, or with
     * descriptors in data descriptors after deflated entries, as the jar tool writes them.
     */
    private static void jdkZip(String rel, Map<String, byte[]> entries, boolean descriptors) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Emu.file(rel)));
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            String name = e.getKey();
            byte[] data = e.getValue();
            ZipEntry entry = new ZipEntry(name);
            // Stored entries need their CRC and sizes before putNextEntry, as ZipOutputStream
            // requires; deflated entries get them here only when no data descriptors are wanted.
            boolean stored = name.endsWith(".txt") || name.endsWith("/");
            int level = name.startsWith("level0") ? 0 : Deflater.DEFAULT_COMPRESSION;
            entry.setMethod(stored ? ZipEntry.STORED : ZipEntry.DEFLATED);
            if (stored || !descriptors) {
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                entry.setSize(data.length);
                // The compressed size comes from deflating at the same level the stream is about
                // to use, so it matches what gets written.
                entry.setCompressedSize(stored ? data.length : deflate(data, level).length);
            }
            // The level is set before each putNextEntry so that it applies to that entry.
            zip.setLevel(level);
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        zip.close();
    }

    /** Both readers and java.util.zip give the entries' names and bytes. */
    private static void assertReadBack(String rel, Map<String, byte[]> entries) throws Exception {
        // The listing expected from both readers puts the manifest first, leaves out folders and
        // keeps insertion order; for the second test that is MANIFEST, dir/stored.txt, hello,
        // text, level0.
        List<String> listed = new ArrayList<>();
        for (String name : entries.keySet()) {
            if (name.equals("META-INF/MANIFEST.MF")) {
                listed.add(0, name);
            } else if (!name.endsWith("/")) {
                listed.add(name);
            }
        }
        String[] expected = listed.toArray(new String[0]);
        assertArrayEquals(expected, ZipArchive.listEntries(url(rel)).toArray());
        assertArrayEquals(expected, FileSource.open(url(rel)).toArray());

        ZipArchive archive = new ZipArchive(url(rel));
        Vector list = archive.getEntries();
        // When the first element of getEntries is the archive itself, it is skipped.
        for (int i = list.elementAt(0) == archive ? 1 : 0; i < list.size(); i++) {
            FileEntry entry = (FileEntry) list.elementAt(i);
            assertArrayEquals(entry.name, entries.get(entry.name), archive.extractEntry(entry));
        }
        // a tiny buffer makes headers and deflate codes straddle refills
        FileSource source = new FileSource(url(rel));
        // The streaming reader must return every entry, folders included, in the order they were
        // written, and then null.
        source.setBufferSize(5);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            assertEquals(e.getKey(), source.nextEntry().name);
            assertArrayEquals(e.getKey(), e.getValue(), source.readEntry());
        }
        assertNull(source.nextEntry());
        source.close();

        ZipFile zip = new ZipFile(Emu.file(rel));
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            assertArrayEquals(e.getKey(), e.getValue(), readAll(zip.getInputStream(zip.getEntry(e.getKey()))));
        }
        zip.close();
    }

    @Test
    public void bothWritersRoundTripThroughBothReadersAndJavaUtilZip() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // 300000 bytes of text span several deflate blocks; the zeros ending in a single 1 test
        // long repeats; the random bytes do not compress.
        entries.put("a/Text.class", text(300000, 1));
        entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes());
        entries.put("empty", new byte[0]);
        byte[] zeros = new byte[70000];
        zeros[69999] = 1;
        entries.put("zeros", zeros);
        entries.put("random", random(5000));
        Huffman chen = new Huffman(url("chen.zip"));
        FileSink sink = new FileSink(url("rsrk.zip"));
        // Method 8 is deflate, at level 9.
        sink.setMethod(8);
        sink.setLevel(9);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            // Huffman gets an explicit closeEntry; the sink gets none, yet each of its entries
            // must still read back in full.
            chen.putNextEntry(e.getKey());
            chen.write(e.getValue());
            chen.closeEntry();
            sink.putNextEntry(e.getKey());
            sink.write(e.getValue());
        }
        chen.close();
        sink.close();
        for (String rel : new String[] { "chen.zip", "rsrk.zip" }) {
            assertReadBack(rel, entries);
            ZipFile zip = new ZipFile(Emu.file(rel));
            // 70000 zeros must shrink below 500 bytes and 300000 bytes of text below 200000, which
            // shows both writers really compress.
            assertTrue(zip.getEntry("zeros").getCompressedSize() < 500);
            assertTrue(zip.getEntry("a/Text.class").getCompressedSize() < 200000);
            zip.close();
        }
    }

    @Test
    public void bothReadersTakeWhatJavaUtilZipWrites() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("dir/", new byte[0]);
        entries.put("dir/stored.txt", text(3000, 2));
        entries.put("hello", "hello hello hello".getBytes());
        entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes());
        entries.put("text", text(300000, 3));
        entries.put("level0", random(70000));
        // The same entries are written twice: once with sizes in the local headers, and once with
        // data descriptors after the deflated entries.
        jdkZip("jdk.zip", entries, false);
        assertReadBack("jdk.zip", entries);
        jdkZip("jar.zip", entries, true);
        assertReadBack("jar.zip", entries);
        // The entries are streamed out of the descriptor archive into a new one, which must read
        // back the same.
        FileSink sink = new FileSink(url("jar2.zip"));
        FileSource source = new FileSource(url("jar.zip"));
        for (FileEntry entry; (entry = source.nextEntry()) != null;) {
            sink.copyEntry(entry, source);
        }
        source.close();
        sink.close();
        assertReadBack("jar2.zip", entries);
    }

    @Test
    public void bothReadersDecodeAnIncompleteCodeOfOneDistance() throws Exception {
        // a dynamic block by hand: literal codes 'a' 0, end 10, length-3 11; one distance code 0
        BitWriter bits = new BitWriter();
        // last block, dynamic; 258 literal/length codes, 1 distance code, 18 code length codes
        bits.writeBits(5, 3);
        // The low five bits give HLIT 1, so 257 + 1 = 258 codes; the high five give HDIST 0, so 1
        // distance code.
        bits.writeBits(1, 10);
        // HCLEN 14 means 14 + 4 = 18 code length codes.
        bits.writeBits(14, 4);
        // code length codes, in their order of sending: 18 is 0, 2 is 11, 1 is 10
        for (int length : new int[] { 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2 }) {
            bits.writeBits(length, 3);
        }
        // (bits, count), codes high bit first: 97 zeros, 1, 138 + 20 zeros, 2, 2, and the distance's 1;
        // then 'a', length 3, distance 1, end of block, padding
        int[] stream = { 0, 1, 86, 7, 1, 2, 0, 1, 127, 7, 0, 1, 9, 7, 3, 2, 3, 2, 1, 2, 0, 1, 3, 2, 0, 1, 1, 2, 0, 7 };
        for (int i = 0; i < stream.length; i += 2) {
            bits.writeBits(stream[i], stream[i + 1]);
        }
        // The entry's method, sizes and CRC are set by hand, so writeEntry stores the raw bits
        // exactly as built.
        FileEntry entry = new FileEntry("aaaa");
        entry.method = 8;
        entry.size = 4;
        CRC32 crc = new CRC32();
        crc.update("aaaa".getBytes());
        // The cast keeps the low 32 bits of the CRC.
        entry.crc = (int) crc.getValue();
        byte[] raw = bits.out.toByteArray();
        entry.compressedSize = raw.length;
        FileSink sink = new FileSink(url("one.zip"));
        sink.writeEntry(entry, raw, 0);
        sink.close();
        assertReadBack("one.zip", Collections.singletonMap("aaaa", "aaaa".getBytes()));
    }

    @Test
    public void bothReadersDecodeHighLiteralsOfAFixedBlock() throws Exception {
        // 9-bit fixed codes follow the 8-bit codes of all 288 literal/length symbols
        byte[] data = new byte[400];
        for (int i = 0; i < data.length; i++) {
            // The values cycle through 144 to 255, the literals whose fixed codes are 9 bits long;
            // for example, i = 111 gives 255 and i = 112 gives 144 again.
            data[i] = (byte) (144 + i % 112);
        }
        // Bits 1 and 2 of the first byte are the block type; 1 confirms that the JDK really chose
        // a fixed block for this data.
        assertEquals(1, deflate(data, Deflater.DEFAULT_COMPRESSION)[0] >> 1 & 3);
        jdkZip("fixed.zip", Collections.singletonMap("high", data), false);
        assertReadBack("fixed.zip", Collections.singletonMap("high", data));
    }

    private static boolean contains(byte[] data, byte[] part) {
        // Simple search for part anywhere in data; an empty part matches at once.
        outer: for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }

    @Test
    public void copyEntryKeepsTheCompressedBytesUnderTheNewName() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("x/A.class", text(20000, 4));
        entries.put("s.txt", text(500, 5));
        jdkZip("src.zip", entries, false);
        Map<String, byte[]> renamed = new LinkedHashMap<>();
        renamed.put("added", text(1000, 6));
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            renamed.put("new/" + e.getKey(), e.getValue());
        }

        Huffman chen = new Huffman(url("copy1.zip"));
        chen.putNextEntry("added");
        chen.write(renamed.get("added"));
        chen.closeEntry();
        ZipArchive archive = new ZipArchive(url("src.zip"));
        // Indices 1 and 2 are the archive's two entries, after the leading element that
        // assertReadBack skips when it is the archive.
        for (int i = 1; i < 3; i++) {
            FileEntry entry = (FileEntry) archive.getEntries().elementAt(i);
            entry.setName("new/" + entry.name);
            chen.copyEntry(entry, archive);
        }
        chen.close();

        // copyEntry finishes the entry that putNextEntry started
        FileSink sink = new FileSink(url("copy2.zip"));
        sink.putNextEntry("added");
        sink.write(renamed.get("added"));
        FileSource source = new FileSource(url("src.zip"));
        for (FileEntry entry; (entry = source.nextEntry()) != null;) {
            entry.setName("new/" + entry.name);
            sink.copyEntry(entry, source);
        }
        source.close();
        sink.close();

        // Both copies must contain the entry's deflated bytes exactly as jdkZip wrote them, so
        // copying moves the compressed data across rather than compressing it again.
        byte[] packed = deflate(entries.get("x/A.class"), Deflater.DEFAULT_COMPRESSION);
        for (String rel : new String[] { "copy1.zip", "copy2.zip" }) {
            assertReadBack(rel, renamed);
            assertTrue(contains(Files.readAllBytes(Emu.file(rel).toPath()), packed));
        }
    }

    @Test
    public void aFileThatIsNoZipFailsInBothReaders() throws Exception {
        // A text file is not a ZIP: both readers must throw IOException, and FileSource must leave
        // a non-empty lastMessage.
        Files.write(Emu.file("no.zip").toPath(), text(5000, 7));
        try {
            ZipArchive.listEntries(url("no.zip"));
            fail();
        } catch (IOException expected) {
        }
        try {
            FileSource.open(url("no.zip"));
            fail();
        } catch (IOException expected) {
            assertNotEquals("", FileSource.lastMessage);
        }
    }

    @Test
    public void huffmanTreeKeepsSkewedCodesWithinTheLengthLimit() {
        // Fibonacci frequencies would make codes as long as the symbol count; 7 and 15 bits force the
        // lengths to be shortened
        for (int maxBits : new int[] { 7, 15 }) {
            // 19 and 286 are the sizes of deflate's code length and literal/length alphabets.
            HuffmanTree tree = new HuffmanTree(maxBits == 7 ? 19 : 286, 1, maxBits, new BitWriter());
            // The first 23 symbols get Fibonacci frequencies 1, 1, 2, 3, 5, and so on; the
            // largest, 28657, still fits in a short, and with 19 symbols only 19 are set.
            for (int i = 0, a = 1, b = 1; i < 23 && i < tree.freq.length; i++, b = a + b, a = b - a) {
                tree.freq[i] = (short) a;
            }
            tree.buildTree();
            double kraft = 0;
            // Every length must stay within maxBits, and the Kraft sum over the non-zero lengths
            // must be exactly 1, so the shortened code is still a complete prefix code.
            for (byte length : tree.codeLengths) {
                assertTrue(length <= maxBits);
                kraft += length == 0 ? 0 : Math.pow(2, -length);
            }
            assertEquals(1.0, kraft, 1e-9);
        }
    }
}
