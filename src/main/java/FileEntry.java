/*
 * Holds the header fields of one zip entry, which FileSource fills from a local header and
 * FileSink writes back out; the name is decoded from raw bytes, and an entry counts as a folder by
 * its name alone.
 */
import java.io.UnsupportedEncodingException;

/**
 * One entry of a zip archive, as the central directory or a local header gives it.
 */
public final class FileEntry {
    public String name;
    public int flags;
    public short method;
    /**
     * Packed as FileSink.closeEntry builds it: year minus 1980 from bit 25, then month, day, hour,
     * minute, and seconds halved.
     */
    public int modTime;
    public int crc;
    public int compressedSize;
    public int size;
    public int nameLength;
    public int headerOffset;

    public FileEntry(String name) {
        this.name = name;
    }

    public final void readName(byte[] data, int offset, int length) {
        try {
            name = new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default charset if UTF-8 is unsupported.
            name = new String(data, offset, length);
        }
    }

    public final boolean isDirectory() {
        // For example, "META-INF/" is a folder, so FileSource.open leaves it out.
        return name.endsWith("/");
    }

    public final void setName(String name) {
        this.name = name;
    }
}
