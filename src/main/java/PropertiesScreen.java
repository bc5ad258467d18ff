/**
 * Names, total size and attributes of the selected or marked entries.
 */
public final class PropertiesScreen {
    public PropertiesScreen() {
        // TODO #3
    }
}
