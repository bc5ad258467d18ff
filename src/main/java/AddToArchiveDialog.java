/**
 * An archive operation of the active panel.
 */
public final class AddToArchiveDialog {
    public AddToArchiveDialog() {
        // TODO #6
    }
}
