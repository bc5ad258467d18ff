/**
 * The class editor's settings record, as SettingsStore.loadSettings reads it.
 */
public final class Settings2 {
    private byte[] record;

    public Settings2() {
    }

    public Settings2(byte[] record) {
        this.record = record;
    }
}
