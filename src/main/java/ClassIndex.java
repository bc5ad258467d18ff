import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;

/**
 * One file panel: a folder, the list of roots ("/"), or a folder inside an archive. Theme colours
 * 17 to 24 are its background, file, folder, marked, cursor text, bottom bar and bottom bar text.
 */
public final class ClassIndex {
    /**
     * Painted texts of a row and the name each was built for, shared by both panels; a slot is
     * chosen by the name's hash.
     */
    public static String[][] rowCache = new String[200][];
    public static String[] nameCache = new String[200];

    private boolean left;
    public String path = "/";
    public FileUtil archive;
    public String archiveName = "";
    public String archivePath = "";
    public int archiveType;
    public String[] entries = new String[0];
    /**
     * Row of the cursor on screen; the selected entry is scrollTop + cursorRow.
     */
    public int cursorRow;
    public int scrollTop;
    public String fileName = "";
    private Hashtable marked = new Hashtable();

    public ClassIndex(boolean left) {
        this.left = left;
    }

    public final void reload() {
        ListBuilder builder = new ListBuilder();
        marked.clear();
        try {
            if (archive != null) {
                entries = archive.completions(archivePath);
            } else {
                Enumeration names;
                if (path.length() == 1) {
                    names = FileSystemRegistry.listRoots();
                } else {
                    builder.addFolder("...");
                    FileConnection connection = FileUtil.openFile(path);
                    names = connection.list("*", true);
                    connection.close();
                }
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    if (name.endsWith("/")) {
                        builder.addFolder(name);
                    } else {
                        builder.addFile(name);
                    }
                }
                entries = builder.toArray();
            }
        } catch (IOException e) {
            entries = builder.toArray();
        }
        if (scrollTop + cursorRow >= entries.length) {
            scrollTop = Math.max(0, entries.length - Settings.linesPerPage);
            cursorRow = Math.max(0, entries.length - 1 - scrollTop);
        }
    }

    /**
     * Reloads and puts the cursor back on fileName.
     */
    public final void refresh() {
        String name = fileName;
        reload();
        select(name);
    }

    /**
     * After a font or theme change: the cached rows no longer fit.
     */
    public final void refreshView() {
        rowCache = new String[200][];
        nameCache = new String[200];
        int index = Math.min(scrollTop + cursorRow, entries.length - 1);
        scrollTop = 0;
        cursorRow = 0;
        setIndex(Math.max(index, 0));
    }

    public final String selectedName() {
        int index = scrollTop + cursorRow;
        return index < entries.length ? entries[index] : "...";
    }

    public final void select(String name) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(name)) {
                setIndex(i);
                return;
            }
        }
    }

    // Moves the cursor to entry i, scrolling only as far as needed.
    private void setIndex(int i) {
        if (i < scrollTop) {
            scrollTop = i;
        } else if (i >= scrollTop + Settings.linesPerPage) {
            scrollTop = i - Settings.linesPerPage + 1;
        }
        cursorRow = i - scrollTop;
        fileName = selectedName();
    }

    public final int markedCount() {
        return marked.size();
    }

    /**
     * The marked names in list order, or the selected name when none is marked.
     */
    public final String[] selectedNames() {
        if (marked.size() == 0) {
            return new String[] { selectedName() };
        }
        StringList names = new StringList();
        for (int i = 0; i < entries.length; i++) {
            if (marked.containsKey(entries[i])) {
                names.add(entries[i]);
            }
        }
        return names.toArray();
    }

    public final void lineUp() {
        setIndex(Math.max(scrollTop + cursorRow - 1, 0));
    }

    public final void lineDown() {
        setIndex(Math.min(scrollTop + cursorRow + 1, entries.length - 1));
    }

    public final void pageUp() {
        setIndex(Math.max(scrollTop + cursorRow - Settings.linesPerPage, 0));
    }

    public final void pageDown() {
        setIndex(Math.min(scrollTop + cursorRow + Settings.linesPerPage, entries.length - 1));
    }

    /**
     * 0 toggles the mark of the selected row and steps down, 1 marks all, 2 clears the marks, 3
     * inverts them. The "..." row is never marked.
     */
    public final void mark(int mode) {
        if (mode == 0) {
            toggle(selectedName());
            lineDown();
            return;
        }
        if (mode == 2) {
            marked.clear();
            return;
        }
        for (int i = 0; i < entries.length; i++) {
            if (mode == 3 || !marked.containsKey(entries[i])) {
                toggle(entries[i]);
            }
        }
    }

    private void toggle(String name) {
        if (marked.containsKey(name)) {
            marked.remove(name);
        } else if (!name.equals("...")) {
            marked.put(name, name);
        }
    }

    /**
     * "..." goes up (at an archive's top it leaves the archive), a folder is entered.
     */
    public final void openSelected() {
        String name = selectedName();
        String from = null;
        if (name.equals("...")) {
            if (archive != null) {
                if (archivePath.length() == 0) {
                    archive = null;
                    from = archiveName;
                } else {
                    from = FileUtil.fileName(archivePath);
                    archivePath = archivePath.substring(0, archivePath.length() - from.length());
                }
            } else {
                from = FileUtil.fileName(path);
                path = path.substring(0, path.length() - from.length());
            }
        } else if (name.endsWith("/")) {
            if (archive != null) {
                archivePath += name;
            } else {
                path += name;
            }
        } else {
            return;
        }
        scrollTop = 0;
        cursorRow = 0;
        reload();
        if (from != null) {
            select(from);
        } else {
            fileName = selectedName();
        }
    }

    public final void paint(Graphics g) {
        int x = left ? 0 : Settings.halfScreenWidth + 1;
        int width = left ? Settings.halfScreenWidth : Settings.screenWidth - Settings.halfScreenWidth - 1;
        int lineHeight = Settings.lineHeight;
        boolean active = FileBrowserCanvas.activePanel() == this;
        g.setColor(Settings.themeColors[17]);
        g.fillRect(x, lineHeight, width, Settings.screenHeight - lineHeight);
        for (int row = 0; row < Settings.linesPerPage && scrollTop + row < entries.length; row++) {
            String name = entries[scrollTop + row];
            int y = lineHeight + row * lineHeight;
            if (active && row == cursorRow) {
                GraphicsUtil.drawGradientPanel(g, x, y, x + width - 1, y + lineHeight - 1);
            }
            g.setColor(Settings.themeColors[marked.containsKey(name) ? 20 : name.endsWith("/") || name.equals("...") ? 19 : 18]);
            g.drawString(rowText(name, width)[0], x + 2, y, Graphics.LEFT | Graphics.TOP);
        }
        // Bottom bar: position in the list and the number of marked entries.
        int barY = Settings.screenHeight - Settings.itemHeight;
        g.setColor(Settings.themeColors[22]);
        g.fillRect(x, barY, width, Settings.itemHeight);
        g.setColor(Settings.themeColors[23]);
        g.drawString((scrollTop + cursorRow + 1) + "/" + entries.length + (marked.size() > 0 ? " *" + marked.size() : ""),
                x + 2, barY + 2, Graphics.LEFT | Graphics.TOP);
    }

    // The row's painted text: a marked row starts with "*", a name too wide is cut with "~".
    private String[] rowText(String name, int width) {
        String key = (marked.containsKey(name) ? "*" : " ") + name;
        int slot = (key.hashCode() & 0x7fffffff) % 200;
        if (!key.equals(nameCache[slot]) || rowCache[slot] == null) {
            String text = key;
            if (GraphicsUtil.measureText(text) > width - 4) {
                while (text.length() > 1 && GraphicsUtil.measureText(text + "~") > width - 4) {
                    text = text.substring(0, text.length() - 1);
                }
                text += "~";
            }
            rowCache[slot] = new String[] { text };
            nameCache[slot] = key;
        }
        return rowCache[slot];
    }
}
