/**
 * A list of names kept as one text with a separator, such as the extension lists of the
 * settings.
 */
public final class NameFilter {
    public String text = "";
    private String separator;
    private String[] pieces = new String[0];

    public NameFilter(String separator) {
        this.separator = separator;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void parse() {
        pieces = new StringList(text, separator).toArray();
    }

    /**
     * True when the name equals a piece, or a piece names a folder (ends in "/") that holds it.
     */
    public final boolean matches(String name) {
        for (int i = 0; i < pieces.length; i++) {
            if (name.equals(pieces[i]) || pieces[i].endsWith("/") && name.startsWith(pieces[i])) {
                return true;
            }
        }
        return false;
    }
}
