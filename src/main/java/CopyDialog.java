/**
 * An archive operation of the active panel.
 */
public final class CopyDialog {
    public CopyDialog() {
        // TODO #6
    }
}
