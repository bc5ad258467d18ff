/*
 * Shows the saved bookmark paths in one static list, built once when the class loads; row 0 is a
 * fixed entry for the root "/". Choosing a row points the active file panel at that path and
 * returns to the canvas, and a path that no longer exists is deleted instead. Adding appends the
 * active panel's current path. Every add or delete rewrites Settings.bookmarks from the rows and
 * saves settings, so the list is the source of truth after startup.
 */
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class BookmarksScreen implements CommandListener {
    /**
     * Shared by every BookmarksScreen instance, so rows persist between openings of the screen.
     */
    private static List list;
    private static Command openCommand;
    private static Command addBookmarkCommand;
    private static Command deleteCommand;

    static {
        list = new List("Закладки", Choice.IMPLICIT);
        list.addCommand(openCommand = new Command(Settings.stringTable[123], Command.OK, 0));
        list.addCommand(addBookmarkCommand = new Command(Settings.stringTable[124], Command.OK, 1));
        list.addCommand(deleteCommand = new Command(Settings.stringTable[125], Command.OK, 2));
        list.addCommand(new Command(Settings.stringTable[60], Command.BACK, 0));
        // Row 0 stands for the root; it is never saved back to settings and cannot be deleted.
        list.append(Settings.stringTable[85], null);
        final int size = Settings.bookmarks.items.size();
        for (int i = 0; i < size; ++i) {
            // Empty stored bookmarks get no row, so they drop out at the next save.
            if (Settings.bookmarks.get(i).length() > 0) {
                list.append(Settings.bookmarks.get(i), null);
            }
        }
    }

    public BookmarksScreen() {
        // Each new instance takes over as listener before the shared list is shown again.
        list.setCommandListener(this);
        MT.display.setCurrent(list);
    }

    /**
     * Replaces Settings.bookmarks with rows 1 onward and saves; with only the root row the saved
     * list is empty.
     */
    private static void syncBookmarks() {
        final int size = list.size();
        Settings.bookmarks = null;
        Settings.bookmarks = new StringList();
        if (size > 1) {
            for (int i = 1; i < size; ++i) {
                Settings.bookmarks.add(list.getString(i));
            }
        }
        Settings.saveSettings();
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        final int selectedIndex = list.getSelectedIndex();
        final ClassIndex activePanel = FileBrowserCanvas.activePanel();
        if (command == List.SELECT_COMMAND || command == BookmarksScreen.openCommand) {
            // Row 0 maps to "/", any other row to its own text.
            final String path = (selectedIndex == 0) ? "/" : list.getString(selectedIndex);
            try {
                // A one-character path such as "/" skips the existence check.
                if (path.length() == 1 || FileUtil.fileExists(path)) {
                    activePanel.archive = null;
                    activePanel.path = path;
                    activePanel.reload();
                    MT.canvas.repaint();
                    MT.display.setCurrent(MT.canvas);
                } else {
                    // A missing path re-enters this method as a delete, which removes the
                    // still-selected row.
                    this.commandAction(BookmarksScreen.deleteCommand, null);
                }
            } catch (IOException ex) {
                // File-system errors show a message panel on the canvas instead of switching path.
                FileBrowserCanvas.message = new TextPanel(Settings.stringTable[38] + "\n" + ex.toString(), true);
                FileBrowserCanvas.dialogState = 0;
                MT.display.setCurrent(MT.canvas);
            }
        } else if (command == BookmarksScreen.addBookmarkCommand) {
            // The same path can be added more than once; nothing checks for duplicates.
            list.append(activePanel.path, null);
            syncBookmarks();
        } else if (command == BookmarksScreen.deleteCommand) {
            // Guard keeps the root row.
            if (selectedIndex != 0) {
                list.delete(selectedIndex);
                syncBookmarks();
            }
        } else {
            // Back, or any other command, returns to the canvas unchanged.
            MT.display.setCurrent(MT.canvas);
        }
    }
}
