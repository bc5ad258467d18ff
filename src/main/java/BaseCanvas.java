import javax.microedition.lcdui.Graphics;

/**
 * Draws a popup menu whose submenus open beside their parent row, and moves through it with the
 * action numbers of ClassFileStore.mapCode. It paints onto another screen's Graphics.
 */
public abstract class BaseCanvas {
    public MenuItem[] items;
    protected int width;
    protected int height;
    private int textColor;
    private int selectedTextColor;
    private int backgroundColor;
    /**
     * Selected row of each open level; level 0 is the root list.
     */
    private int[] rows = new int[4];
    private int depth;

    public BaseCanvas(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected abstract void setNeedRedraw(boolean needRedraw);

    protected abstract void handleCommand(int command);

    protected abstract void paintBackground(Graphics graphics, int x, int y, int right, int height);

    protected abstract void closeMenu();

    public final void setColors(int text, int selectedText, int background) {
        textColor = text;
        selectedTextColor = selectedText;
        backgroundColor = background;
    }

    // The list shown at a level, and the item whose submenu it is (null for the root).
    private MenuItem[] list(int level) {
        return level == 0 ? items : owner(level).children;
    }

    private MenuItem owner(int level) {
        return level == 0 ? null : list(level - 1)[rows[level - 1]];
    }

    public final void drawItems(Graphics graphics, int x, int y) {
        for (int level = 0; level <= depth; level++) {
            MenuItem[] list = list(level);
            int listWidth = 0;
            for (int i = 0; i < list.length; i++) {
                listWidth = Math.max(listWidth, GraphicsUtil.measureText("* " + list[i].label + " >"));
            }
            listWidth += 4;
            int listHeight = list.length * Settings.lineHeight;
            y = Math.max(0, Math.min(y, height - listHeight));
            x = Math.max(0, Math.min(x, width - listWidth - 1));
            int marked = level == 0 ? -1 : owner(level).selected;
            graphics.setColor(backgroundColor);
            graphics.fillRect(x, y, listWidth, listHeight);
            for (int i = 0; i < list.length; i++) {
                int rowY = y + i * Settings.lineHeight;
                graphics.setColor(textColor);
                if (i == rows[level]) {
                    // The bar is kept inside this list.
                    graphics.setClip(x, rowY, listWidth, Settings.lineHeight);
                    paintBackground(graphics, x, rowY + 1, x + listWidth, Settings.lineHeight);
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(level == depth ? selectedTextColor : textColor);
                }
                graphics.drawString((i == marked ? "* " : "  ") + list[i].label + (list[i].children != null ? " >" : ""),
                        x + 2, rowY, Graphics.LEFT | Graphics.TOP);
            }
            graphics.setColor(textColor);
            graphics.drawRect(x, y, listWidth, listHeight);
            // The next level opens beside the selected row.
            x += listWidth;
            y += rows[level] * Settings.lineHeight;
        }
    }

    /**
     * Up and down move, right or fire open a submenu or run the item, left closes a submenu,
     * right soft closes the menu.
     */
    public final void handleKey(int code) {
        MenuItem[] list = list(depth);
        switch (code) {
            case 10:
                rows[depth] = (rows[depth] + list.length - 1) % list.length;
                break;
            case 11:
                rows[depth] = (rows[depth] + 1) % list.length;
                break;
            case 12:
                if (depth > 0) {
                    depth--;
                    setNeedRedraw(true);
                }
                break;
            case 13:
            case 19:
                MenuItem item = list[rows[depth]];
                if (item.children != null) {
                    rows[++depth] = 0;
                    break;
                }
                depth = 0;
                closeMenu();
                setNeedRedraw(true);
                handleCommand(item.command);
                break;
            case 18:
                depth = 0;
                closeMenu();
                setNeedRedraw(true);
                break;
            default:
                break;
        }
    }
}
