import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The search results: the paths found below the start path. Fire shows the found entry in the
 * active panel, right soft goes back to the file manager.
 */
public final class BrowserScreen extends Canvas {
    public StringList entries = new StringList();
    /**
     * Read by the FrameTicker: after a key press the cursor bar fades through frames 1 to 4 once
     * the keys rest.
     */
    boolean animating;
    Image[] frames;
    int frameIndex;
    long lastTouch;
    private String startPath;
    // The selected entry and the first one on screen.
    private int index;
    private int top;

    public BrowserScreen(String startPath) {
        this.startPath = startPath;
        setFullScreenMode(true);
        new Thread(new FrameTicker(this)).start();
    }

    public final void addEntry(String path) {
        entries.add(path);
    }

    /**
     * Puts the cursor on the first entry and builds the bar frames in the current theme and font.
     */
    public final void refresh() {
        index = 0;
        top = 0;
        frames = GraphicsUtil.createButtonImages(Settings.lineHeight);
        frameIndex = 0;
        lastTouch = System.currentTimeMillis();
        animating = true;
    }

    protected final void keyPressed(int keyCode) {
        lastTouch = System.currentTimeMillis();
        animating = true;
        frameIndex = 0;
        switch (ClassFileStore.mapCode(keyCode)) {
            case 10:
                if (index > 0) {
                    index--;
                }
                break;
            case 11:
                if (index < entries.items.size() - 1) {
                    index++;
                }
                break;
            case 18:
                MT.display.setCurrent(MT.canvas);
                return;
            case 19:
                if (entries.items.size() > 0) {
                    show(entries.get(index));
                }
                return;
            default:
                return;
        }
        if (index < top) {
            top = index;
        } else if (index >= top + Settings.linesPerPage) {
            top = index - Settings.linesPerPage + 1;
        }
        repaint();
    }

    /**
     * Opens the found entry's folder in the active panel with the cursor on it: "sub/a.txt" below
     * "/c/x/" gives the panel "/c/x/sub/" on "a.txt", a found folder "sub/d/" gives "/c/x/sub/"
     * on "d/".
     */
    private void show(String found) {
        String name = FileUtil.fileName(found);
        ClassIndex panel = FileBrowserCanvas.activePanel();
        panel.archive = null;
        panel.path = startPath + found.substring(0, found.length() - name.length());
        panel.cursorRow = panel.scrollTop = 0;
        panel.reload();
        panel.select(name);
        MT.display.setCurrent(MT.canvas);
        MT.canvas.repaint();
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int lineHeight = Settings.lineHeight;
        int count = entries.items.size();
        g.setFont(Settings.textFont);
        GraphicsUtil.drawGradientBand(g, 0, 0, width, lineHeight, Settings.themeColors[0], Settings.themeColors[1],
                Settings.themeColors[2]);
        g.setColor(Settings.themeColors[3]);
        drawText(g, startPath, 0, width);
        g.setColor(Settings.themeColors[17]);
        g.fillRect(0, lineHeight, width, getHeight() - lineHeight);
        for (int row = 0; row < Settings.linesPerPage && top + row < count; row++) {
            String path = entries.get(top + row);
            int y = lineHeight + row * lineHeight;
            if (top + row == index) {
                // The frames are 3 pixels wide and tiled across the row.
                for (int x = 0; x < width; x += 3) {
                    g.drawImage(frames[frameIndex], x, y, Graphics.LEFT | Graphics.TOP);
                }
            }
            g.setColor(Settings.themeColors[path.endsWith("/") ? 19 : 18]);
            drawText(g, path, y, width);
        }
        // Bottom bar: position in the list.
        int barY = getHeight() - Settings.itemHeight;
        g.setColor(Settings.themeColors[22]);
        g.fillRect(0, barY, width, Settings.itemHeight);
        g.setColor(Settings.themeColors[23]);
        g.drawString((count == 0 ? 0 : index + 1) + "/" + count, 2, barY + 2, Graphics.LEFT | Graphics.TOP);
    }

    // A text too wide for the screen is right-aligned, so its end (the file name) stays visible.
    private static void drawText(Graphics g, String text, int y, int width) {
        if (GraphicsUtil.measureText(text) > width - 4) {
            g.drawString(text, width - 2, y, Graphics.RIGHT | Graphics.TOP);
        } else {
            g.drawString(text, 2, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
