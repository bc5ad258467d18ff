import java.io.IOException;

/**
 * Writes a zip archive entry by entry; new entries are deflated.
 */
public final class FileSink {
    public FileSink(String url) throws IOException {
        // TODO #4
    }

    public final void setMethod(int method) {
        // TODO #4
    }

    public final void setLevel(int level) {
        // TODO #4
    }

    public final void putNextEntry(String name) {
        // TODO #4
    }

    public final void write(byte[] data) {
        // TODO #4
    }

    public final void copyEntry(FileEntry entry, FileSource source) {
        // TODO #4
    }

    public final void close() {
        // TODO #4
    }
}
