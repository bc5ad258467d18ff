import java.io.IOException;

/**
 * Reads a zip archive in one forward pass over its local headers.
 */
public final class FileSource {
    public static String lastMessage = "";

    public static StringList open(String url) throws IOException {
        throw new IOException(); // TODO #4
    }

    public FileSource(String url) throws IOException {
        // TODO #4
    }

    public final FileEntry nextEntry() {
        return null; // TODO #4
    }

    public final byte[] readEntry() {
        return null; // TODO #4
    }

    public final void setBufferSize(int size) {
        // TODO #4
    }

    public final void close() {
        // TODO #4
    }
}
