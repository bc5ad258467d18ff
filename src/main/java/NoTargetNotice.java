/**
 * An archive operation of the active panel.
 */
public final class NoTargetNotice {
    public NoTargetNotice() {
        // TODO #6
    }
}
