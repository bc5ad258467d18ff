import java.util.Vector;

/**
 * Collects the rows of a panel and puts them in order: "..." first, then the folders, then the
 * files, each group as listed (sort mode 0), by name (1) or by extension and name (2).
 */
public final class ListBuilder {
    private boolean hasParent;
    private Vector folders = new Vector();
    private Vector files = new Vector();

    public final void addFolder(String name) {
        if (name.equals("...")) {
            hasParent = true;
        } else {
            folders.addElement(name);
        }
    }

    public final void addFile(String name) {
        files.addElement(name);
    }

    public final String[] toArray() {
        String[] rows = new String[(hasParent ? 1 : 0) + folders.size() + files.size()];
        int n = 0;
        if (hasParent) {
            rows[n++] = "...";
        }
        n = addSorted(rows, n, folders);
        addSorted(rows, n, files);
        return rows;
    }

    /**
     * Re-sorts a panel's rows by the current sort mode.
     */
    public static String[] sort(String[] rows) {
        ListBuilder builder = new ListBuilder();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].endsWith("/") || rows[i].equals("...")) {
                builder.addFolder(rows[i]);
            } else {
                builder.addFile(rows[i]);
            }
        }
        return builder.toArray();
    }

    // Insertion sort of one group into rows from position n; returns the next free position.
    private static int addSorted(String[] rows, int n, Vector group) {
        int start = n;
        for (int i = 0; i < group.size(); i++) {
            String name = (String) group.elementAt(i);
            int j = n++;
            while (j > start && Settings.sortMode != 0 && compare(rows[j - 1], name) > 0) {
                rows[j] = rows[j - 1];
                j--;
            }
            rows[j] = name;
        }
        return n;
    }

    private static int compare(String a, String b) {
        if (Settings.sortMode == 2) {
            int byType = FileUtil.extension(a.toLowerCase()).compareTo(FileUtil.extension(b.toLowerCase()));
            if (byType != 0) {
                return byType;
            }
        }
        return a.toLowerCase().compareTo(b.toLowerCase());
    }
}
