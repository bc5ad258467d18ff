import java.util.Vector;

/**
 * A growing list of strings, also used to split a text on a separator.
 */
public final class StringList {
    public Vector items = new Vector();

    public StringList() {
    }

    /**
     * Splits on every occurrence of the separator. Empty pieces between separators are kept, so
     * fixed field positions stay in place; a final separator adds no empty piece after it.
     */
    public StringList(String text, String separator) {
        int start = 0;
        int pos;
        while ((pos = text.indexOf(separator, start)) != -1) {
            items.addElement(text.substring(start, pos));
            start = pos + separator.length();
        }
        if (start < text.length()) {
            items.addElement(text.substring(start));
        }
    }

    public final void add(String value) {
        items.addElement(value);
    }

    public final String get(int index) {
        return (String) items.elementAt(index);
    }

    public final String[] toArray() {
        String[] array = new String[items.size()];
        items.copyInto(array);
        return array;
    }
}
