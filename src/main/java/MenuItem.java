/**
 * One row of the menu: a command number, or a submenu of children. In a submenu of choices the
 * chosen child is marked.
 */
public final class MenuItem {
    public String label;
    public int command;
    public MenuItem[] children;
    /**
     * Index of the marked child, -1 for none.
     */
    public int selected = -1;

    public MenuItem(String label, int command) {
        this.label = label;
        this.command = command;
    }

    public MenuItem(String label, MenuItem[] children) {
        this.label = label;
        this.children = children;
    }

    public final void setSelected(int i) {
        selected = i;
    }
}
