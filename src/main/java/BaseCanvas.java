import javax.microedition.lcdui.Graphics;

/**
 * Draws a two-level popup menu and moves through it with the action numbers of
 * ClassFileStore.mapCode. It paints onto another screen's Graphics.
 */
public abstract class BaseCanvas {
    public MenuItem[] items;
    protected int width;
    protected int height;
    private int textColor;
    private int selectedTextColor;
    private int barColor;
    /**
     * Selected row of the root list, and of the open submenu (-1 while none is open).
     */
    private int rootIndex;
    private int childIndex = -1;

    public BaseCanvas(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected abstract void setOption(boolean option);

    protected abstract void handleCommand(int command);

    protected abstract void paintBackground(Graphics graphics, int x, int y, int width, int height);

    protected abstract void clearFlags();

    public final void setColors(int text, int selectedText, int bar) {
        textColor = text;
        selectedTextColor = selectedText;
        barColor = bar;
    }

    public final void drawItems(Graphics graphics, int x, int y) {
        int rootWidth = drawList(graphics, items, -1, rootIndex, x, y, childIndex < 0);
        if (childIndex >= 0) {
            MenuItem open = items[rootIndex];
            int childX = x + rootWidth < width / 2 ? x + rootWidth : width / 2;
            drawList(graphics, open.children, open.selected, childIndex, childX, y + rootIndex * Settings.lineHeight, true);
        }
    }

    /**
     * Draws one list with its selected row and returns the list's width.
     */
    private int drawList(Graphics graphics, MenuItem[] list, int marked, int selected, int x, int y, boolean active) {
        int listWidth = 0;
        for (int i = 0; i < list.length; i++) {
            listWidth = Math.max(listWidth, GraphicsUtil.measureText(list[i].label + (list[i].children != null ? " >" : "")));
        }
        listWidth += Settings.lineHeight + 4;
        int listHeight = list.length * Settings.lineHeight;
        if (y + listHeight > height) {
            y = Math.max(0, height - listHeight);
        }
        graphics.setColor(barColor);
        graphics.fillRect(x, y, listWidth, listHeight);
        for (int i = 0; i < list.length; i++) {
            int rowY = y + i * Settings.lineHeight;
            if (i == selected) {
                paintBackground(graphics, x, rowY, x + listWidth, Settings.lineHeight);
                graphics.setColor(active ? selectedTextColor : textColor);
            } else {
                graphics.setColor(textColor);
            }
            graphics.drawString((i == marked ? "* " : "  ") + list[i].label + (list[i].children != null ? " >" : ""),
                    x + 2, rowY, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(textColor);
        graphics.drawRect(x, y, listWidth, listHeight);
        return listWidth;
    }

    public final void handleKey(int code) {
        MenuItem[] list = childIndex >= 0 ? items[rootIndex].children : items;
        int index = childIndex >= 0 ? childIndex : rootIndex;
        switch (code) {
            case 10:
                index = (index + list.length - 1) % list.length;
                break;
            case 11:
                index = (index + 1) % list.length;
                break;
            case 12:
                if (childIndex >= 0) {
                    childIndex = -1;
                    setOption(true);
                }
                return;
            case 13:
            case 19:
                if (list[index].children != null) {
                    childIndex = 0;
                    return;
                }
                childIndex = -1;
                clearFlags();
                setOption(true);
                handleCommand(list[index].command);
                return;
            case 18:
                childIndex = -1;
                clearFlags();
                setOption(true);
                return;
            default:
                return;
        }
        if (childIndex >= 0) {
            childIndex = index;
        } else {
            rootIndex = index;
        }
    }
}
