import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a text wrapped to the screen, scrolled a line at a time with up and down.
 */
public final class TextViewer extends Canvas {
    /**
     * The text as given, which FileEditor saves.
     */
    String text = "";
    // The wrapped lines, and the first one on screen.
    String[] lines = new String[0];
    int topLine;
    /**
     * true for a file of the panel: full screen, and right soft goes back to the file manager.
     * The class editor's view has FileEditor's commands instead.
     */
    private boolean fileView;

    /**
     * Shows the selected file of the active panel, a plain file or an archive entry, decoded with
     * the encoding chosen in the menu. A file that cannot be read gives a message on the canvas.
     */
    public TextViewer() {
        ClassIndex panel = FileBrowserCanvas.activePanel();
        String content;
        try {
            byte[] data;
            if (panel.archive == null) {
                data = FileUtil.readFileBytes(panel.path + panel.selectedName());
            } else {
                ClassFileStore store = new ClassFileStore(false);
                store.openInput(panel.path + panel.archiveName);
                try { data = store.readEntry(panel.archivePath + panel.selectedName()); } finally { store.closeInput(); }
            }
            // An entry that is not found gives null data, which fails here too.
            content = TextCodec.decode(data, TextCodec.encoding);
        } catch (Exception e) {
            FileBrowserCanvas.dialogState = 0;
            FileBrowserCanvas.message = new TextPanel(Settings.stringTable[70] + "\n" + e.toString(), true);
            MT.canvas.repaint();
            return;
        }
        fileView = true;
        // Full screen before wrapping, so the lines take the whole width.
        setFullScreenMode(true);
        setText(content);
        MT.display.setCurrent(this);
    }

    /**
     * The class editor's view of a given text.
     */
    public TextViewer(String text) {
        setText(text);
    }

    /**
     * Breaks each line of the text before the character that would pass the right edge, and
     * shows it from the top.
     */
    public final void setText(String text) {
        this.text = text;
        int width = getWidth() - 4;
        StringList source = new StringList(text, "\n");
        StringList wrapped = new StringList();
        for (int i = 0; i < source.items.size(); i++) {
            String line = source.get(i);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int start = 0;
            int x = 0;
            for (int pos = 0; pos < line.length(); pos++) {
                int charWidth = Settings.textFont.charWidth(line.charAt(pos));
                // A piece keeps at least one character, however narrow the screen.
                if (x + charWidth > width && pos > start) {
                    wrapped.add(line.substring(start, pos));
                    start = pos;
                    x = 0;
                }
                x += charWidth;
            }
            wrapped.add(line.substring(start));
        }
        lines = wrapped.toArray();
        topLine = 0;
    }

    protected final void keyPressed(int keyCode) {
        switch (ClassFileStore.mapCode(keyCode)) {
            case 10:
                if (topLine > 0) {
                    topLine--;
                }
                break;
            case 11:
                // Stops once the last line is on screen.
                if (topLine + getHeight() / Settings.lineHeight < lines.length) {
                    topLine++;
                }
                break;
            case 18:
                if (fileView) {
                    MT.display.setCurrent(MT.canvas);
                }
                return;
            default:
                return;
        }
        repaint();
    }

    protected final void paint(Graphics g) {
        g.setFont(Settings.textFont);
        g.setColor(Settings.themeColors[17]);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Settings.themeColors[18]);
        for (int row = 0; topLine + row < lines.length && row * Settings.lineHeight < getHeight(); row++) {
            g.drawString(lines[topLine + row], 2, row * Settings.lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }
}
