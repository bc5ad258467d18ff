/*
 * Runs a file-name search over the device file system and shows the hits in a BrowserScreen. The
 * constructor shows a shared form for the pattern, the scope and the recursion choice. When the OK
 * command is chosen, commandAction starts run on a new thread; run picks the start directory,
 * walks it through searchDirectory and addMatch, then shows the result screen. Progress and
 * cancellation pass through static FileBrowserCanvas fields: message is updated for each
 * directory, and cancelled is polled so the scan can stop early. The form and its controls are
 * static and built once, so every instance reuses them.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FileBrowser2 implements Runnable, CommandListener {
    /**
     * Panel that was active when the search opened; its path is the start point for the first two
     * scope choices.
     */
    private ClassIndex rootLocation;
    /**
     * Matched as a plain, case-sensitive substring in addMatch; when it is empty, every non-empty
     * path matches.
     */
    private String filterText;
    /**
     * Set from recurseChoice in run; when false, only the start directory's own entries are
     * examined.
     */
    private boolean recursive;
    private static Form searchForm;
    private static TextField patternField;
    static BrowserScreen browser;
    private static String currentPath;
    private static ChoiceGroup scopeChoice;
    private static ChoiceGroup recurseChoice;

    public FileBrowser2() {
        rootLocation = FileBrowserCanvas.activePanel();
        // The form is static, so the listener is reassigned to each new instance before the form
        // is shown.
        searchForm.setCommandListener(this);
        MT.display.setCurrent(searchForm);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Every command first returns to the canvas, but only the command built with priority 0 in
        // the static block starts a scan, so the BACK command just closes the form.
        MT.display.setCurrent(MT.canvas);
        if (command.getPriority() == 0) {
            filterText = ClassFilePatcher.replaceAll("*", "", patternField.getString());
            MT.canvas.repaint();
            // The scan runs on its own thread, so the UI thread stays free to paint the progress
            // text that searchDirectory requests.
            new Thread(this).start();
        }
    }

    public final void run() {
        // Flushes the pending repaint before the scan begins.
        MT.canvas.serviceRepaints();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
        }
        // Scope 0 searches from the panel's own path, 1 from the first component of that path, and
        // 2 from the file-system root. For "/e:/docs/", case 1 finds the slash at index 3 and
        // keeps "/e:/".
        switch (scopeChoice.getSelectedIndex()) {
        case 0:
            currentPath = rootLocation.path;
            break;
        case 1:
            if (rootLocation.path.length() > 1) {
                currentPath = rootLocation.path.substring(0, rootLocation.path
                        .indexOf("/", 1) + 1);
                break;
            }
            currentPath = "/";
            break;
        case 2:
            currentPath = "/";
            break;
        default:
            break;
        }
        browser = null;
        // A fresh result screen is built for each search, rooted at the start directory.
        browser = new BrowserScreen(currentPath);
        FileBrowserCanvas.dialogState = 2;
        // cancelled is polled throughout the scan to stop it early, so it is cleared before the
        // scan starts.
        FileBrowserCanvas.cancelled = false;
        FileBrowserCanvas.message = new TextPanel(
                new StringBuffer().append(Settings.stringTable[69]).append("\n").append(
                        currentPath).append("\n").append(Settings.stringTable[68])
                        .toString());
        recursive = recurseChoice.getSelectedIndex() == 0;
        // The start directory is passed with an empty relative part, so hits are listed relative
        // to it and the start directory itself is never added.
        searchDirectory(currentPath, "");
        FileBrowserCanvas.message = null;
        // Results are refreshed only once, after the scan ends or is cancelled.
        browser.refresh();
        MT.display.setCurrent(browser);
    }

    private void addMatch(String path) {
        if (path.length() > 0
                && (filterText.length() == 0 || path.indexOf(filterText) != -1)) {
            browser.addEntry(path);
        }
    }

    /**
     * Lists dir, where relDir names the same directory relative to the search start, and adds
     * matching entries by their relative path. Each directory is tested on entry, so in recursive
     * mode subdirectories appear as hits, while in flat mode they never do. An IOException
     * abandons only this directory; the caller's loop goes on with its siblings.
     */
    private void searchDirectory(String dir, String relDir) {
        try {
            if (FileBrowserCanvas.cancelled) {
                return;
            }
            addMatch(relDir);
            Enumeration enumeration;
            // A dir of "/" has no connection of its own, so the roots from FileSystemRegistry
            // serve as its entries.
            if (dir.length() > 1) {
                FileConnection connection = FileUtil.openFile(dir);
                // Hidden entries are included. The connection is closed as soon as the enumeration
                // is obtained, whether or not list throws.
                try { enumeration = connection.list("*", true); } finally { connection.close(); }
            } else {
                enumeration = FileSystemRegistry.listRoots();
            }
            while (enumeration.hasMoreElements()) {
                String entry;
                // Entries ending in "/" are directories; everything else is treated as a file.
                if ((entry = (String) enumeration.nextElement()).endsWith("/")) {
                    if (FileBrowserCanvas.cancelled) {
                        return;
                    }
                    // The progress text shows the directory about to be entered and the current
                    // hit count.
                    FileBrowserCanvas.message.setText(
                            new StringBuffer().append(Settings.stringTable[69]).append(
                                    "\n").append(dir).append(entry).append("\n")
                                    .append(Settings.stringTable[67]).append(":").append(
                                            browser.entries.items.size())
                                    .append("\n").append(Settings.stringTable[68])
                                    .toString());
                    MT.canvas.repaint();
                    if (recursive) {
                        // The absolute and relative paths grow by the same entry: "/e:/" and ""
                        // become "/e:/docs/" and "docs/".
                        searchDirectory(new StringBuffer().append(dir).append(
                                entry).toString(), new StringBuffer().append(
                                relDir).append(entry).toString());
                    }
                } else {
                    addMatch(new StringBuffer().append(relDir).append(entry)
                            .toString());
                    if (FileBrowserCanvas.cancelled) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    static {
        // Built once when the class loads. The order of the items in scopeChoice and recurseChoice
        // must match the indices that run tests.
        searchForm = new Form(Settings.stringTable[1]);
        // Starts as "*" and holds at most 15 characters of any kind.
        patternField = new TextField(Settings.stringTable[81], "*", 15, TextField.ANY);
        searchForm.append(patternField);
        // Priority 0 marks this as the command that starts a search in commandAction.
        searchForm.addCommand(new Command(Settings.stringTable[82], Command.OK, 0));
        searchForm.addCommand(new Command(Settings.stringTable[83], Command.BACK, 1));
        String[] scopeItems = new String[] { Settings.stringTable[84], Settings.stringTable[85],
                Settings.stringTable[86] };
        String[] recurseItems = new String[] { Settings.stringTable[55], Settings.stringTable[56] };
        searchForm.append(scopeChoice = new ChoiceGroup(Settings.stringTable[87], Choice.EXCLUSIVE,
                scopeItems, null));
        searchForm.append(recurseChoice = new ChoiceGroup(Settings.stringTable[88], Choice.EXCLUSIVE,
                recurseItems, null));
    }
}
