/**
 * An archive operation of the active panel.
 */
public final class AboutScreen {
    public AboutScreen() {
        // TODO #6
    }
}
