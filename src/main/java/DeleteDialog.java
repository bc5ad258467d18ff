/**
 * An archive operation of the active panel.
 */
public final class DeleteDialog {
    public DeleteDialog() {
        // TODO #6
    }
}
