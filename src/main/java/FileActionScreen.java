/**
 * The list of the panel's actions.
 */
public final class FileActionScreen {
    public FileActionScreen() {
        // TODO #3
    }
}
