/**
 * Clears the menu flag, then repaints the canvas, waits for that paint to finish, and shows
 * memory.
 */
final class RepaintTask implements java.lang.Runnable {
    private final FileBrowserCanvas canvas;
    
    RepaintTask(FileBrowserCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        FileBrowserCanvas.showingMenu = false;
        canvas.repaint();
        canvas.serviceRepaints();
        canvas.showMemory();
    }
    
}
