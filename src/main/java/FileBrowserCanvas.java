/*
 * Runs a two-panel file browser screen: it holds a left and a right ClassIndex panel and routes
 * key presses, actions and long presses to the active panel, to an open dialog bubble or message,
 * or to the menu, then paints the result. The static fields leftActive, showingMenu, needRedraw,
 * dialog, message and dialogState are shared state that decide which branch each input takes. When
 * a dialog or message is open, dialogState tells how the next action is read. When the active
 * panel shows an archive, a separate action table applies. Held keys repeat on a background
 * thread, and a generation counter ends an old repeat loop whenever a new one starts or the screen
 * is shown.
 */
import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen canvas that both receives input and runs the key-repeat loop as its own Runnable.
 */
public final class FileBrowserCanvas extends ScreenCanvas implements Runnable {
    /**
     * Time stamp taken in the constructor and again each time the canvas is shown.
     */
    long lastTick;
    /**
     * The two panels live in static fields, so the static helpers activePanel, inactivePanel and
     * openFile can reach them without an instance.
     */
    public static ClassIndex leftPanel;
    public static ClassIndex rightPanel;

    // true while the left panel is the active one
    public static boolean leftActive = true;
    /**
     * Bumped by every run() call and by onShown. A repeat loop keeps going only while this still
     * equals the value it took at its start.
     */
    private static int repeatGeneration = 0;
    /**
     * While true, key presses go only to the menu and handleAction ignores input. A long press
     * then only starts a repeat, and only for codes 10 to 13.
     */
    public static boolean showingMenu;
    /**
     * When false, paint draws only the menu or the active panel over the existing frame. When
     * true, it redraws the header, both panels, the divider, the dialog and the menu.
     */
    public static boolean needRedraw = true;
    public static MenuCanvas menu;
    /**
     * Set by layoutDialog and passed to each MessageBubble built after it.
     */
    private static boolean dialogBelow;
    /**
     * The x and y where paint draws the dialog bubble; both are written by layoutDialog.
     */
    private static int[] dialogPos = new int[2];
    /**
     * The code that the repeat loop in run() feeds back in on each pass. It is set before each
     * repeat thread starts and reset to -1 in onShown.
     */
    private static int lastKey;

    /**
     * A full-screen text panel. While it is non-null, paint draws only this panel, and key presses
     * and actions do not reach the file panels.
     */
    public static TextPanel message;
    /**
     * This class only ever sets it to true, when action 0 arrives while dialogState is 2.
     */
    public static boolean cancelled;
    /**
     * When set, the next handleAction or handleLongPress call is swallowed and the flag is
     * cleared.
     */
    public static boolean ignoreNextKey;
    /**
     * The bubble drawn at dialogPos. While it is non-null, panel navigation is blocked and actions
     * go to the dialogState dispatch.
     */
    public static MessageBubble dialog = null;
    // What the open dialog or message waits for; 0 = any action closes it, 9 = memory report
    public static int dialogState = 0;

    /**
     * Every input handler acts on the panel this returns, so toggling leftActive moves all later
     * input to the other side.
     */
    public static ClassIndex activePanel() {
        return leftActive ? leftPanel : rightPanel;
    }

    /**
     * The panel facing the active one; copy and move prompts show its path or archive as the
     * target.
     */
    public static ClassIndex inactivePanel() {
        return leftActive ? rightPanel : leftPanel;
    }

    /**
     * Places the dialog bubble next to the selected row of the active panel. It must run before a
     * MessageBubble is built, since the bubble takes dialogBelow, and paint reads dialogPos. The y
     * position is one and a half lines below the row's top, plus 4: lineHeight 16 and cursorRow 3
     * give 48 + 4 + 24 = 76.
     */
    private static void layoutDialog() {
        // The selected entry's name is measured only to choose the bubble's x offset.
        String title = activePanel().selectedName();
        // true while the selected row lies above the middle of the screen
        dialogBelow = Settings.halfScreenHeight > (dialogPos[1] = activePanel().cursorRow * Settings.lineHeight + 4 + Settings.lineHeight * 3 / 2);
        // The x offset is the title's text width, clamped between a quarter and two thirds of the
        // panel width. On a 240-pixel-wide screen (halfScreenWidth 120) it stays within 32..80.
        int x = Math.min(Math.max(GraphicsUtil.measureText(title), Settings.halfScreenWidth / 4 + 2), Settings.halfScreenWidth * 2 / 3);
        // For the right panel the offset is counted from the divider at Settings.halfScreenWidth.
        dialogPos[0] = leftActive ? x : Settings.halfScreenWidth + x;
        // If a right-side bubble plus a quarter of the half-width would reach past screenWidth -
        // 2, it is pinned at two thirds of the screen width plus 2. On a 240-pixel screen that
        // position is 162.
        if (!leftActive && dialogPos[0] + Settings.halfScreenWidth / 4 > Settings.screenWidth - 2) {
            dialogPos[0] = Settings.screenWidth * 2 / 3 + 2;
        }
    }

    /**
     * The divider is drawn at Settings.halfScreenWidth; layoutDialog compares rows against
     * Settings.halfScreenHeight.
     */
    public FileBrowserCanvas() {
        // Full-screen mode is switched on before getWidth and getHeight are read, so the stored
        // size covers the whole display.
        setFullScreenMode(true);
        Settings.screenWidth = getWidth();
        Settings.screenHeight = getHeight();
        // These halves are read later by layoutDialog for placing the bubble and by paint for the
        // divider and the right-side menu offset.
        Settings.halfScreenWidth = Settings.screenWidth / 2;
        Settings.halfScreenHeight = Settings.screenHeight / 2;

        // ---- Build menu ----
        MenuItem fileMenu0 = new MenuItem(Settings.stringTable[0], 11);
        MenuItem fileMenu1 = new MenuItem(Settings.stringTable[1], 12);
        MenuItem fileMenu2 = new MenuItem(Settings.stringTable[2], 13);
        MenuItem fileSection[] = new MenuItem[]{fileMenu0, fileMenu1, fileMenu2};

        MenuItem viewMenu0 = new MenuItem(Settings.stringTable[3], 21);
        MenuItem viewMenu1 = new MenuItem(Settings.stringTable[4], 24);
        MenuItem viewMenu2 = new MenuItem(Settings.stringTable[5], 22);
        MenuItem viewMenu3 = new MenuItem(Settings.stringTable[6], 23);
        MenuItem viewMenu4 = new MenuItem(Settings.stringTable[7], 25);
        MenuItem viewSection[] = new MenuItem[]{viewMenu0, viewMenu1, viewMenu2, viewMenu3, viewMenu4};

        MenuItem fontMenu0 = new MenuItem(Settings.stringTable[8], 321);
        MenuItem fontMenu1 = new MenuItem(Settings.stringTable[9], 322);
        MenuItem fontMenu2 = new MenuItem(Settings.stringTable[10], 323);
        MenuItem fontSection[] = new MenuItem[]{fontMenu0, fontMenu1, fontMenu2};

        MenuItem readerMenu0 = new MenuItem(Settings.stringTable[11], 331);
        // These labels and their codes 331 to 333 match readerMode 0, 1 and 2 in runCommand. The
        // same two names head the error texts in openFile.
        MenuItem readerMenu1 = new MenuItem("chen", 332);
        MenuItem readerMenu2 = new MenuItem("rsRk", 333);
        MenuItem readerSection[] = new MenuItem[]{readerMenu0, readerMenu1, readerMenu2};

        MenuItem encodingMenu0 = new MenuItem("UTF-8", 341);
        MenuItem encodingMenu1 = new MenuItem(Settings.stringTable[181], 342);
        MenuItem encodingSection[] = new MenuItem[]{encodingMenu0, encodingMenu1};

        MenuItem sortMenu0 = new MenuItem(Settings.stringTable[12], 351);
        MenuItem sortMenu1 = new MenuItem(Settings.stringTable[13], 352);
        MenuItem sortMenu2 = new MenuItem(Settings.stringTable[14], 353);
        MenuItem sortSection[] = new MenuItem[]{sortMenu0, sortMenu1, sortMenu2};

        MenuItem themeMenu0 = new MenuItem(Settings.stringTable[15], 311);
        MenuItem themeMenu1 = new MenuItem(Settings.stringTable[16], 312);
        MenuItem themeMenu2 = new MenuItem(Settings.stringTable[17], 313);
        MenuItem themeMenu3 = new MenuItem(Settings.stringTable[18], 314);
        MenuItem themeSection[] = new MenuItem[]{themeMenu0, themeMenu1, themeMenu2, themeMenu3};

        // runCommand reaches these submenus by position, as menu.items[2].children[n]: theme at
        // index 0, reader at 2, encoding at 3 and sort at 4. This root slot and this order must
        // stay in step with those indices.
        MenuItem prefsMenu0 = new MenuItem(Settings.stringTable[19], themeSection);
        MenuItem prefsMenu1 = new MenuItem(Settings.stringTable[20], fontSection);
        MenuItem prefsMenu2 = new MenuItem(Settings.stringTable[21], readerSection);
        MenuItem prefsMenu3 = new MenuItem(Settings.stringTable[22], encodingSection);
        MenuItem prefsMenu4 = new MenuItem(Settings.stringTable[23], sortSection);
        MenuItem prefsMenu5 = new MenuItem(Settings.stringTable[24], 36);
        MenuItem prefsSection[] = new MenuItem[]{prefsMenu0, prefsMenu1, prefsMenu2, prefsMenu3, prefsMenu4, prefsMenu5};

        MenuItem menuRoot0 = new MenuItem(Settings.stringTable[25], fileSection);
        MenuItem menuRoot1 = new MenuItem(Settings.stringTable[26], viewSection);
        MenuItem menuRoot2 = new MenuItem(Settings.stringTable[27], prefsSection);
        MenuItem menuRoot3 = new MenuItem(Settings.stringTable[28], 4);
        MenuItem menuRoot4 = new MenuItem(Settings.stringTable[29], 5);
        MenuItem menuRoot5 = new MenuItem(Settings.stringTable[30], 6);
        MenuItem menuRoot6 = new MenuItem(Settings.stringTable[31], 7);
        MenuItem rootMenu[] = new MenuItem[]{menuRoot0, menuRoot1, menuRoot2, menuRoot3, menuRoot4, menuRoot5, menuRoot6};

        // The menu is built once here; paint and the key handlers reuse this same instance for the
        // life of the canvas.
        menu = new MenuCanvas(rootMenu);

        // Create file browser panels
        leftPanel = new ClassIndex(true);
        // Both panels exist before Settings.loadSettings runs, and their first reloads come only
        // after it, so the first listings are built with the stored settings in place.
        rightPanel = new ClassIndex(false);
        Settings.loadSettings();
        leftPanel.reload();
        rightPanel.reload();
        this.lastTick = System.currentTimeMillis();
        // The watchdog thread receives this canvas, so it can call back into it while running
        // separately from the input handlers.
        new Thread(new MemoryWatchdog(this)).start();
    }

    /**
     * Builds the memory report and opens it as a message. Setting dialogState to 9 makes the next
     * action either clear the caches and show the report again (action 19) or just close it.
     */
    public final void showMemory() {
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        // Each amount is shown twice: formatted by FileUtil.formatBytes, then as the raw byte
        // count in parentheses.
        message = new TextPanel(Settings.stringTable[32] + "："
                + "\n" + FileUtil.formatBytes(total) + "(" + total + ")" + "\n"
                + Settings.stringTable[33] + "："
                + "\n" + FileUtil.formatBytes(free) + "(" + free + ")" + "\n"
                + "[" + Settings.stringTable[34] + "]");
        dialogState = 9;
        repaint();
    }

    /**
     * Handles repeatable navigation keys. The menu, when shown, takes every key. Otherwise only
     * codes 0 and 10 to 13 move or mark in the active panel, and any other code returns without a
     * repaint.
     */
    protected final void handleKeyPress(int keyCode) {
        if (showingMenu) {
            menu.handleKey(keyCode);
            repaint();
            return;
        }

        // needRedraw is set true before the dialog check, so a key pressed while a dialog or
        // message is open leaves the next paint as a full redraw.
        needRedraw = true;
        if (dialog != null || message != null) {
            return;
        }
        switch (keyCode) {
            case 0:
                activePanel().mark(0);
                break;
            case 10:
                activePanel().lineUp();
                break;
            case 11:
                activePanel().lineDown();
                break;
            case 12:
                activePanel().pageUp();
                break;
            case 13:
                activePanel().pageDown();
                break;
            default:
                return;
        }
        // Only a panel move reaches this line, and the next paint then redraws just the active
        // panel instead of the whole screen.
        needRedraw = false;
        repaint();
    }

    /**
     * Dispatches a single action. There are three paths: archive browsing, plain browsing with
     * nothing open, and the dialogState dispatch for an open dialog or message. The order matters,
     * since an open dialog must see the action before any panel does.
     */
    protected final void handleAction(int action) {
        if (showingMenu) {
            return;
        }
        if (ignoreNextKey) {
            ignoreNextKey = false;
            return;
        }

        // Browsing inside an archive
        if (activePanel().archive != null) {
            if (dialog != null || message != null) {
                switch (dialogState) {
                    case 0: // close it
                        dialog = null;
                        message = null;
                        break;
                    case 7:
                        // Either action 19 or 17 goes on with the prompt, and any other action
                        // only drops the bubble. In state 7, a target panel that is not inside an
                        // archive gets NoTargetNotice instead of CopyDialog.
                        if ((action == 19 || action == 17)) {
                            if (inactivePanel().archive == null) {
                                new NoTargetNotice();
                            } else {
                                new CopyDialog();
                            }
                        } else {
                            dialog = null;
                        }
                        break;
                    case 8:
                        if ((action == 19 || action == 17)) {
                            new DeleteDialog();
                        } else {
                            dialog = null;
                        }
                        break;
                    case 2:
                        if (action == 0) {
                            cancelled = true;
                        }
                        break;
                    case 9: // memory info
                        message = null;
                        // Action 19 replaces both ClassIndex caches with fresh 200-slot arrays and
                        // drops FileBrowser2.browser before System.gc, so the report shown again
                        // reflects the freed memory.
                        if (action == 19) {
                            ClassIndex.rowCache = null;
                            ClassIndex.rowCache = new String[200][];
                            ClassIndex.nameCache = null;
                            ClassIndex.nameCache = new String[200];
                            FileBrowser2.browser = null;
                            System.gc();
                            showMemory();
                            return;
                        } else {
                            // Closing the memory report sets needRedraw, so the whole browser is
                            // drawn back in place of the message.
                            needRedraw = true;
                            repaint();
                            return;
                        }
                    default:
                        break;
                }
                repaint();
                return;
            }

            // Recorded before the switch, even for codes the switch then ignores.
            lastKey = action;
            switch (action) {
                case 1:
                case 17:
                    showingMenu = true;
                    // needRedraw false makes paint draw only the menu over the current frame.
                    needRedraw = false;
                    break;
                case 14:
                    activePanel().mark(1);
                    break;
                case 15:
                    activePanel().mark(3);
                    break;
                case 16:
                    new BookmarksScreen();
                    break;
                case 18:
                    leftActive = !leftActive;
                    break;
                case 19:
                    ClassIndex currentPanel = activePanel();
                    // The name is lower-cased once, so the extension checks below ignore case.
                    String currentPath = currentPanel.selectedName().toLowerCase();
                    // Text files come first, then images. Anything else goes to openSelected on
                    // the panel.
                    if (Settings.textExtensions.matches(FileUtil.extension(currentPath))) {
                        new TextViewer();
                    } else if (Settings.imageExtensions.matches(FileUtil.extension(currentPath))) {
                        new ImageViewer();
                    } else {
                        currentPanel.openSelected();
                    }
                    break;
                case 2:
                    ClassIndex panel = activePanel();
                    String activePath = panel.selectedName();
                    StringBuffer info = new StringBuffer(activePath + "\n" + panel.archiveName + "/" + panel.archivePath);
                    // A name ending in "/" is a folder inside the archive, so only plain entries
                    // get a describeEntry line.
                    if (!panel.selectedName().endsWith("/")) {
                        ClassFileStore fileStore = new ClassFileStore(false);
                        try {
                            // The archive file sits at panel.path + archiveName, and the entry
                            // inside it at archivePath + the selected name.
                            fileStore.openInput(panel.path + panel.archiveName);
                            info.append("\n").append(fileStore.describeEntry(panel.archivePath + panel.selectedName()));
                            fileStore.closeInput();
                        } catch (IOException ex) {
                            // The input is closed in the catch as well, so it is released even
                            // when opening or describing fails; an error from that close is
                            // ignored.
                            try { fileStore.closeInput(); } catch (IOException e2) {}
                            info.append("\n").append(ex.toString());
                        }
                    }
                    // layoutDialog must run before the MessageBubble is built, because the bubble
                    // takes dialogBelow, which layoutDialog sets.
                    layoutDialog();
                    dialog = new MessageBubble(info.toString(), leftActive, dialogBelow);
                    // State 0 means the next action of any kind closes this info bubble.
                    dialogState = 0;
                    break;
                case 4:
                    String fileName = activePanel().selectedName();
                    if (fileName.endsWith("/") || fileName.equals("...")) {
                        break;
                    }
                    new TextViewer();
                    break;
                case 5:
                    // && binds tighter than ||, so message 39 appears when both panels show the
                    // same archive file, or when the target path is a single character such as
                    // "/".
                    if (inactivePanel().archive != null
                            && (leftPanel.path + leftPanel.archiveName).equals(rightPanel.path + rightPanel.archiveName)
                            || inactivePanel().path.length() == 1) {
                        message = new TextPanel(Settings.stringTable[39]);
                        dialogState = 0;
                        break;
                    }
                    // With nothing marked and the "..." entry selected there is nothing to act on,
                    // so no prompt opens.
                    if (activePanel().markedCount() == 0 && activePanel().selectedName().equals("...")) {
                        break;
                    }
                    dialogState = 7;
                    layoutDialog();
                    ClassIndex target = inactivePanel();
                    if (target.archive != null) {
                        // The count shown is markedCount, or 1 when nothing is marked, which
                        // stands for the selected entry: 0 marked gives 1, and 3 marked gives 3.
                        dialog = new MessageBubble(Settings.stringTable[40] + Math.max(activePanel().markedCount(), 1)
                                + Settings.stringTable[42] + "\n" + target.archiveName + target.archivePath + "\n[ask]",
                                leftActive, dialogBelow, true);
                        break;
                    }
                    dialog = new MessageBubble(Settings.stringTable[41] + Math.max(activePanel().markedCount(), 1)
                            + Settings.stringTable[42] + "\n" + target.path + "\n[ask]", leftActive, dialogBelow, true);
                    break;
                case 8:
                case 20:
                    if (activePanel().markedCount() == 0 && activePanel().selectedName().equals("...")) {
                        break;
                    }
                    // Action codes 8 and 20 both open this prompt, and state 8 routes the reply to
                    // DeleteDialog above.
                    dialogState = 8;
                    layoutDialog();
                    dialog = new MessageBubble(Settings.stringTable[43] + Math.max(activePanel().markedCount(), 1)
                            + Settings.stringTable[44] + "\n[ask]", leftActive, dialogBelow, true);
                    break;
                default:
                    return;
            }
            repaint();
            return;
        }

        // Plain browsing with no dialog or message open.
        if (dialog == null && message == null) {
            lastKey = action;
            switch (action) {
                case 1:
                case 17:
                    showingMenu = true;
                    needRedraw = false;
                    break;
                case 2:
                    String entryName = activePanel().selectedName();
                    // The "..." entry gets no properties bubble.
                    if (!entryName.equals("...")) {
                        layoutDialog();
                        FileConnection connection = null;
                        try {
                            String dir = activePanel().path;
                            StringBuffer buffer = new StringBuffer(entryName);
                            buffer.append("\n").append(dir).append("\n");
                            // The entry is opened at its folder path + name, and the flags for
                            // read, write and hidden are each shown as O or X.
                            connection = FileUtil.openFile(dir + entryName);
                            buffer.append(Settings.stringTable[35]).append(connection.canRead() ? "O" : "X")
                                    .append(" " + Settings.stringTable[36])
                                    .append(connection.canWrite() ? "O" : "X")
                                    .append(" " + Settings.stringTable[37])
                                    .append(connection.isHidden() ? "O" : "X");
                            // A name ending in "/" is a folder, so directorySize(true) is used,
                            // which counts its subfolders too; a file uses fileSize.
                            long size = entryName.endsWith("/") ? connection.directorySize(true) : connection.fileSize();
                            buffer.append("\n").append(FileUtil.formatBytes(size)).append("(" + size + ")");
                            // The connection is closed before the bubble is built, on the success
                            // path.
                            connection.close();
                            dialog = new MessageBubble(buffer.toString(), leftActive, dialogBelow);
                        } catch (IOException ex) {
                            // The connection is closed here only if it was opened; the bubble then
                            // shows string 38 with the exception text.
                            if (connection != null) try { connection.close(); } catch (IOException e2) {}
                            dialog = new MessageBubble(Settings.stringTable[38] + "：" + ex.toString(), leftActive, dialogBelow);
                        }
                        dialogState = 0;
                    }
                    break;
                case 3:
                    // The launch happens when the selection ends in .class or anything is marked.
                    // Either way, the path passed is that of the selected entry.
                    if (activePanel().selectedName().toLowerCase().endsWith(".class") || activePanel().markedCount() > 0) {
                        MT.classLauncher.launch(activePanel().path + activePanel().selectedName());
                    }
                    break;
                case 4:
                    String fileName = activePanel().selectedName();
                    if (fileName.endsWith("/") || fileName.equals("...")) {
                        break;
                    }
                    new TextViewer();
                    break;
                case 5:
                    // Here message 39 appears when the target panel is not inside an archive and
                    // either shows the same folder or has a single-character path.
                    if (inactivePanel().archive == null
                            && (leftPanel.path.equals(rightPanel.path) || inactivePanel().path.length() == 1)) {
                        message = new TextPanel(Settings.stringTable[39]);
                        dialogState = 0;
                        break;
                    }
                    if (activePanel().markedCount() == 0 && activePanel().selectedName().equals("...")) {
                        break;
                    }
                    // State 5 routes the reply to ArchiveTool(true) for a folder target, or to
                    // AddToArchiveDialog for an archive target, in the dispatch below.
                    dialogState = 5;
                    layoutDialog();
                    ClassIndex target = inactivePanel();
                    if (target.archive != null) {
                        dialog = new MessageBubble(Settings.stringTable[40] + Math.max(activePanel().markedCount(), 1)
                                + Settings.stringTable[42] + "\n" + target.archiveName + inactivePanel().archivePath + "\n[ask]",
                                leftActive, dialogBelow, true);
                        break;
                    }
                    dialog = new MessageBubble(Settings.stringTable[46] + Math.max(activePanel().markedCount(), 1)
                            + Settings.stringTable[42] + "\n" + target.path + "\n[ask]", leftActive, dialogBelow, true);
                    break;
                case 6:
                    // The prompt opens only when the two panels show different folders and the
                    // target path is longer than one character; otherwise message 47 is shown.
                    if (!leftPanel.path.equals(rightPanel.path) && inactivePanel().path.length() != 1) {
                        if (activePanel().markedCount() == 0 && activePanel().selectedName().equals("...")) {
                            break;
                        }
                        dialogState = 6;
                        layoutDialog();
                        dialog = new MessageBubble(Settings.stringTable[48] + Math.max(activePanel().markedCount(), 1)
                                + Settings.stringTable[42] + "\n" + inactivePanel().path + "\n[ask]",
                                leftActive, dialogBelow, true);
                        break;
                    }
                    message = new TextPanel(Settings.stringTable[47]);
                    dialogState = 0;
                    break;
                case 7:
                    new TransferContext(0);
                    break;
                case 8:
                case 20:
                    if (activePanel().markedCount() == 0 && activePanel().selectedName().equals("...")) {
                        break;
                    }
                    // In plain browsing the reply goes to state 3 and ArchiveDialog. This bubble
                    // is built without the fourth argument that the other prompts pass.
                    dialogState = 3;
                    layoutDialog();
                    dialog = new MessageBubble(Settings.stringTable[43] + Math.max(activePanel().markedCount(), 1)
                            + Settings.stringTable[44] + "\n[ask]", leftActive, dialogBelow);
                    break;
                case 14:
                    activePanel().mark(1);
                    break;
                case 15:
                    activePanel().mark(3);
                    break;
                case 16:
                    new BookmarksScreen();
                    break;
                case 18:
                    leftActive = !leftActive;
                    break;
                case 19:
                    ClassIndex currentPanel = activePanel();
                    String currentPath = currentPanel.selectedName().toLowerCase();
                    // The checks run in a fixed order and the first match wins: .mtsk, then
                    // archive, text, image and .class, then openSelected. So a name matching both
                    // the archive and the text lists opens as an archive.
                    if (currentPath.endsWith(".mtsk")) {
                        // A .mtsk file first asks for confirmation; state 1 applies it as a theme
                        // if the reply is 17 or 19.
                        dialogState = 1;
                        layoutDialog();
                        dialog = new MessageBubble(Settings.stringTable[45] + "\n[ask]", leftActive, dialogBelow);
                        break;
                    }
                    if (Settings.archiveExtensions.matches(FileUtil.extension(currentPath))) {
                        ClassIndex archivePanel = activePanel();
                        // archivePath is reset to "" and the panel reloaded only when openFile
                        // succeeds, so the panel starts at the archive's root. On failure openFile
                        // has already set up an error message.
                        if (openFile(archivePanel, archivePanel.selectedName())) {
                            archivePanel.archivePath = "";
                            archivePanel.reload();
                        }
                        break;
                    }
                    if (Settings.textExtensions.matches(FileUtil.extension(currentPath))) {
                        new TextViewer();
                        break;
                    }
                    if (Settings.imageExtensions.matches(FileUtil.extension(currentPath))) {
                        new ImageViewer();
                        break;
                    }
                    if (currentPath.endsWith(".class")) {
                        MT.classLauncher.launch(activePanel().path + activePanel().selectedName());
                        break;
                    }
                    currentPanel.openSelected();
                    break;
                default:
                    return;
            }
            repaint();
            return;
        }

        // A dialog or message is open
        switch (dialogState) {
            case 0: // close it
                dialog = null;
                message = null;
                break;
            case 4: // options 1 to 4
                // Only actions 1 to 4 are taken as choices; any other action leaves the dialog
                // open and just repaints.
                if (action > 0 && action < 5) {
                    ArchiveTool.selectedOption = action;
                    ArchiveTool.applySelectedOption();
                }
                break;
            case 3:
                if (action == 19 || action == 17) {
                    new ArchiveDialog();
                } else {
                    dialog = null;
                }
                break;
            case 6:
                if (action == 19 || action == 17) {
                    new ArchiveTool(false);
                } else {
                    dialog = null;
                }
                break;
            case 1: // .mtsk file
                if (action == 17 || action == 19) {
                    // The theme file is applied from the active panel's folder + selected name,
                    // and both panels are refreshed so they pick up the new colours.
                    MT.instance.applyThemeFile(activePanel().path + activePanel().selectedName());
                    leftPanel.refreshView();
                    rightPanel.refreshView();
                }
                // State 1 closes after any action, whether the theme was applied or not.
                dialog = null;
                dialogState = 0;
                break;
            case 2:
                if (action == 0) {
                    cancelled = true;
                }
                break;
            case 9: // memory info
                message = null;
                if (action == 19) {
                    // Same cache reset as in the archive branch: fresh 200-slot arrays, browser
                    // dropped, then System.gc before the report is rebuilt.
                    ClassIndex.rowCache = new String[200][];
                    ClassIndex.nameCache = new String[200];
                    FileBrowser2.browser = null;
                    System.gc();
                    showMemory();
                    return;
                } else {
                    needRedraw = true;
                    repaint();
                    return;
                }
            case 5:
                if (action == 19 || action == 17) {
                    // The target panel decides the handler: a folder gets ArchiveTool(true), and
                    // an archive gets AddToArchiveDialog.
                    if (inactivePanel().archive == null) {
                        new ArchiveTool(true);
                    } else {
                        new AddToArchiveDialog();
                    }
                } else {
                    dialog = null;
                }
                break;
            default:
                return;
        }
        repaint();
    }

    // Open the named file of the panel as an archive, with the reader chosen in the settings
    public static boolean openFile(ClassIndex panel, String fileName) {
        // The panel path and the file name are joined into a file URL, which both archive readers
        // take.
        String filePath = "file://" + panel.path + fileName;
        StringList entries;

        // readerMode 0 tries both readers, 1 uses only ZipArchive, and any other value uses only
        // FileSource. archiveType records which one produced the list: 0 or 1.
        if (Settings.readerMode == 0) {
            // Auto mode: try chen first, fall back to rsRk
            try {
                entries = ZipArchive.listEntries(filePath);
                panel.archiveType = 0;
            } catch (IOException zipError) {
                try {
                    entries = FileSource.open(filePath);
                    panel.archiveType = 1;
                } catch (IOException vfsError) {
                    // When both readers fail, the message shows both errors, plus
                    // FileSource.lastMessage, and the method returns false with the panel left
                    // unchanged.
                    message = new TextPanel(
                            "chen：\n" + zipError.toString()
                            + "\nrsRk：" + FileSource.lastMessage
                            + "\n" + vfsError.toString(), true);
                    dialogState = 0;
                    return false;
                }
            }
        } else if (Settings.readerMode == 1) {
            // chen only
            try {
                entries = ZipArchive.listEntries(filePath);
                panel.archiveType = 0;
            } catch (IOException zipError) {
                message = new TextPanel(
                        Settings.stringTable[49] + "(chen)\n" + zipError.toString(), true);
                dialogState = 0;
                return false;
            }
        } else {
            // rsRk only
            try {
                entries = FileSource.open(filePath);
                panel.archiveType = 1;
            } catch (IOException vfsError) {
                message = new TextPanel(
                        Settings.stringTable[49] + "(rsRk)" + FileSource.lastMessage + "\n" + vfsError.toString(), true);
                dialogState = 0;
                return false;
            }
        }

        // archive and archiveName are set only after a list was obtained, so a failed open leaves
        // the panel in plain browsing mode. The caller still has to reset archivePath and reload.
        panel.archive = new FileUtil(entries);
        panel.archiveName = fileName;
        System.gc();
        return true;
    }

    /**
     * Long presses differ from short ones: code 14 marks with mode 2, code 1 reloads the panel,
     * codes 0 and 10 to 13 start an auto-repeat, and code 5 points the other panel at the active
     * folder.
     */
    protected final void handleLongPress(int action) {
        if (ignoreNextKey) {
            ignoreNextKey = false;
            return;
        }

        // Archive mode, while no menu, dialog or message is open
        if (activePanel().archive != null && !showingMenu && dialog == null && message == null) {
            if (ignoreNextKey) {
                ignoreNextKey = false;
                return;
            }
            switch (action) {
                case 14:
                    activePanel().mark(2);
                    break;
                case 1:
                    activePanel().reload();
                    break;
                case 0:
                case 10:
                case 11:
                case 12:
                case 13:
                    lastKey = action;
                    // The new thread runs run(), which bumps repeatGeneration and so ends any
                    // repeat loop already running.
                    new Thread(this).start();
                    break;
                case 5:
                    inactivePanel().archive = null;
                    // The other panel leaves archive mode and lists the active panel's folder,
                    // which holds the archive being browsed, then reloads.
                    inactivePanel().path = activePanel().path;
                    inactivePanel().reload();
                    break;
                case 6:
                    new AboutScreen();
                    break;
                default:
                    return;
            }
            repaint();
            return;
        }
        // Menu active
        if (showingMenu) {
            // In the menu, only the four codes 10 to 13 repeat on a long press.
            if (action != 10 && action != 11
                    && action != 13 && action != 12) {
                return;
            }
            lastKey = action;
            new Thread(this).start();
            return;
        }
        // A dialog or message is open
        if (dialog != null || message != null) {
            return;
        }

        switch (action) {
            case 14:
                activePanel().mark(2);
                break;
            case 1:
                activePanel().reload();
                break;
            case 2:
                new FileActionScreen();
                break;
            case 0:
            case 10:
            case 11:
            case 12:
            case 13:
                lastKey = action;
                new Thread(this).start();
                break;
            case 5:
                inactivePanel().archive = null;
                inactivePanel().path = activePanel().path;
                // Outside an archive, no reload is done: the other panel takes the same entries
                // array, returns to the top and is only redrawn. Both panels then hold that array
                // reference.
                inactivePanel().entries = activePanel().entries;
                inactivePanel().cursorRow = inactivePanel().scrollTop = 0;
                inactivePanel().refreshView();
                break;
            case 6:
                new TransferContext(1);
                break;
            default:
                return;
        }
        repaint();
    }

    /**
     * Called when the canvas is shown again. Bumping repeatGeneration ends any repeat loop still
     * running, and lastKey -1 clears the key it was repeating.
     */
    protected final void onShown() {
        lastKey = -1;
        repeatGeneration++;
        lastTick = System.currentTimeMillis();
    }

    /**
     * Paints by state. A message covers everything. With needRedraw false, only the menu or the
     * active panel is drawn. Otherwise the full screen is drawn, from the header down.
     */
    protected final void paint(Graphics g) {
        g.setFont(Settings.textFont);
        if (message != null) {
            message.paint(g);
            return;
        }
        if (!needRedraw) {
            if (showingMenu) {
                menu.paintContent(g, leftActive ? 2 : Settings.halfScreenWidth + 3, Settings.lineHeight + 3);
                return;
            }
            activePanel().paint(g);
            return;
        }
        // Header bar gradient
        GraphicsUtil.drawGradientBand(g, 0, 0, Settings.screenWidth, Settings.lineHeight, Settings.themeColors[0], Settings.themeColors[1], Settings.themeColors[2]);
        g.setColor(Settings.themeColors[3]);
        ClassIndex active = activePanel();
        // Inside an archive the header shows the folder, the archive name, "/" and the path within
        // the archive.
        String headerPath = (active.archive != null)
                ? active.path + active.archiveName + "/" + active.archivePath
                : active.path;
        int pathWidth = GraphicsUtil.measureText(headerPath) + 1;
        // A path as wide as the screen or wider is right-aligned, so its end stays visible.
        // measureText adds 1 to leave a pixel margin.
        if (pathWidth < Settings.screenWidth) {
            g.drawString(headerPath, 1, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString(headerPath, Settings.screenWidth - 1, 0, Graphics.RIGHT | Graphics.TOP);
        }
        leftPanel.paint(g);
        rightPanel.paint(g);
        g.setColor(Settings.themeColors[4]);
        // The divider runs from below the header down to the bottom, at the half-width that splits
        // the two panels.
        g.drawLine(Settings.halfScreenWidth, Settings.lineHeight, Settings.halfScreenWidth, Settings.screenHeight);
        if (dialog != null) {
            dialog.draw(g, dialogPos[0], dialogPos[1]);
        }
        if (showingMenu) {
            // The menu opens over the active side, 2 pixels in on the left or 3 past the divider
            // on the right, just below the header.
            menu.paintContent(g, leftActive ? 2 : Settings.halfScreenWidth + 3, Settings.lineHeight + 3);
        }
    }

    /**
     * Carries out a menu command by its code. Most cases end with a repaint; code 25 starts a
     * RepaintTask thread and returns without one.
     */
    public final void runCommand(int menuCommand) {
        ClassIndex active = activePanel();
        switch (menuCommand) {
            case 7:
                MT.exit();
                break;
            case 25:
                new Thread(new RepaintTask(this)).start();
                return;
            case 4:
                new BookmarksScreen();
                break;
            case 12:
                // This command and codes 21 to 23 do nothing while the active panel is inside an
                // archive.
                if (active.archive == null) {
                    new FileBrowser2();
                }
                break;
            case 13:
                // FileBrowser2.browser may have been set to null by the memory report's cache
                // reset, in which case this command does nothing.
                if (FileBrowser2.browser != null) {
                    MT.display.setCurrent(FileBrowser2.browser);
                }
                break;
            case 11:
                if ((!active.selectedName().equals("...") || (active.markedCount() > 0)) && active.archive == null) {
                    new PropertiesScreen();
                }
                break;
            case 21:
                if (active.archive == null) {
                    new JarUnpackForm();
                }
                break;
            case 22:
                if (active.archive == null) {
                    new JarRenameForm();
                }
                break;
            case 23:
                if (active.archive == null) {
                    new JarToJadTask();
                }
                break;
            case 24:
                // && binds tighter than ||, so message 51 appears inside an archive, or when
                // nothing is marked and the selection is not a .class file.
                if (active.archive != null || active.markedCount() <= 0 && !active.selectedName().toLowerCase().endsWith(".class")) {
                    message = new TextPanel(Settings.stringTable[51]);
                    dialogState = 0;
                    MT.canvas.repaint();
                    break;
                }
                MT.classLauncher.launch(activePanel().path + activePanel().selectedName());
                break;
            case 36:
                new TransferContext(2);
                break;
            case 311:
                Settings.themeMode = 0;
                // Each theme choice also ticks its entry in the theme submenu, saves the settings
                // and refreshes both panels so the new colours show at once.
                menu.items[2].children[0].setSelected(0);
                MT.instance.loadTheme(0);
                Settings.saveSettings();
                leftPanel.refreshView();
                rightPanel.refreshView();
                break;
            case 312:
                Settings.themeMode = 1;
                menu.items[2].children[0].setSelected(1);
                MT.instance.loadTheme(1);
                Settings.saveSettings();
                leftPanel.refreshView();
                rightPanel.refreshView();
                break;
            case 313:
                Settings.themeMode = 2;
                menu.items[2].children[0].setSelected(2);
                // Code 313 takes theme colours from Settings.customTheme instead of a preset.
                Settings.parseThemeColors(Settings.customTheme);
                Settings.saveSettings();
                leftPanel.refreshView();
                rightPanel.refreshView();
                break;
            case 314:
                MT.display.setCurrent(new ThemeScreen());
                break;
            case 321:
                Settings.fontSize = 0;
                // applyFont runs after fontSize changes and before the refresh, so the panels are
                // laid out with the new font.
                Settings.applyFont();
                Settings.saveSettings();
                leftPanel.refreshView();
                rightPanel.refreshView();
                break;
            case 322:
                Settings.fontSize = 1;
                Settings.applyFont();
                Settings.saveSettings();
                leftPanel.refreshView();
                rightPanel.refreshView();
                break;
            case 323:
                Settings.fontSize = 2;
                Settings.applyFont();
                Settings.saveSettings();
                leftPanel.refreshView();
                rightPanel.refreshView();
                break;
            case 331:
                // Only the stored mode changes here; it takes effect the next time openFile runs.
                Settings.readerMode = 0;
                menu.items[2].children[2].setSelected(0);
                Settings.saveSettings();
                break;
            case 332:
                Settings.readerMode = 1;
                menu.items[2].children[2].setSelected(1);
                Settings.saveSettings();
                break;
            case 333:
                Settings.readerMode = 2;
                menu.items[2].children[2].setSelected(2);
                Settings.saveSettings();
                break;
            case 341:
                Settings.encodingIndex = 0;
                menu.items[2].children[3].setSelected(0);
                // The encoding index is set first, because TextCodec.encoding is read back from
                // Settings.getEncoding only after that.
                TextCodec.encoding = Settings.getEncoding();
                Settings.saveSettings();
                break;
            case 342:
                Settings.encodingIndex = 1;
                menu.items[2].children[3].setSelected(1);
                TextCodec.encoding = Settings.getEncoding();
                Settings.saveSettings();
                break;
            case 351:
                Settings.sortMode = 0;
                menu.items[2].children[4].setSelected(0);
                // The selected name is saved before the reload and selected again after it, so the
                // cursor stays on the same entry in the new order.
                String sel = leftPanel.selectedName();
                leftPanel.reload();
                leftPanel.select(sel);
                sel = rightPanel.selectedName();
                rightPanel.reload();
                rightPanel.select(sel);
                // Both caches are replaced with fresh 200-slot arrays, discarding whatever they
                // held for the previous order.
                ClassIndex.rowCache = new String[200][];
                ClassIndex.nameCache = new String[200];
                Settings.saveSettings();
                break;
            case 352:
                Settings.sortMode = 1;
                menu.items[2].children[4].setSelected(1);
                sel = leftPanel.selectedName();
                // Modes 1 and 2 re-sort the entries already loaded instead of reloading; sortMode
                // is assigned before the sort runs.
                leftPanel.entries = ListBuilder.sort(leftPanel.entries);
                leftPanel.select(sel);
                sel = rightPanel.selectedName();
                rightPanel.entries = ListBuilder.sort(rightPanel.entries);
                rightPanel.select(sel);
                ClassIndex.rowCache = new String[200][];
                ClassIndex.nameCache = new String[200];
                Settings.saveSettings();
                break;
            case 353:
                Settings.sortMode = 2;
                menu.items[2].children[4].setSelected(2);
                sel = leftPanel.selectedName();
                leftPanel.entries = ListBuilder.sort(leftPanel.entries);
                leftPanel.select(sel);
                sel = rightPanel.selectedName();
                rightPanel.entries = ListBuilder.sort(rightPanel.entries);
                rightPanel.select(sel);
                ClassIndex.rowCache = new String[200][];
                ClassIndex.nameCache = new String[200];
                Settings.saveSettings();
                break;
            default:
                break;
        }
        repaint();
    }

    /**
     * Auto-repeat loop for the key in lastKey. Each run takes a new generation number and keeps
     * going only while repeatGeneration still matches it. A later run or onShown therefore ends
     * this loop, so at most one loop is live at a time.
     */
    public final void run() {
        // Taking a new generation number ends any earlier loop, since that loop's check no longer
        // matches.
        int myGeneration = ++repeatGeneration;
        // The menu repeats every 180 ms. Outside the menu, the first five passes run 150 ms apart:
        // the key is handled at 0, 150, 300, 450, 600 and 750 ms, then every 100 ms.
        int delay = showingMenu ? 180 : 150;
        for (int tick = 0; myGeneration == repeatGeneration; tick++) {
            if (showingMenu) {
                menu.handleKey(lastKey);
                repaint();
            } else {
                // Outside the menu, each pass goes through handleKeyPress, so open dialogs and
                // messages block the repeat just as they block a single press.
                handleKeyPress(lastKey);
            }
            try {
                // An interrupted sleep is ignored, and the loop just goes on to its next check.
                Thread.sleep(delay);
            } catch (Exception ignored) {
            }
            if (tick == 4 && !showingMenu) {
                delay = 100;
            }
        }
    }

    /**
     * Shows the help text from Settings.readHelpText on a TextScreen in place of this canvas.
     */
    public static void showHelp() {
        MT.display.setCurrent(new TextScreen(Settings.readHelpText()));
    }
}
