/**
 * Deletes the selected or marked entries.
 */
public final class ArchiveDialog {
    public ArchiveDialog() {
        // TODO #5
    }
}
