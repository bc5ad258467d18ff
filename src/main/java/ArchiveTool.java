/**
 * Copies or moves the selected or marked entries into the other panel's folder.
 */
public final class ArchiveTool {
    public static int selectedOption;

    public ArchiveTool(boolean copy) {
        // TODO #5
    }

    public static void applySelectedOption() {
        // TODO #5
    }
}
