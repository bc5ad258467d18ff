/**
 * Runs forever on its own thread. It wakes every 1.5 s, or every 0.5 s while the owner has ticked
 * within the last 2 s and no redraw is pending. When owner.lastTick is older than 2 s and no
 * redraw is pending, it sets FileBrowserCanvas.needRedraw and repaints the owner. Each pass ends
 * with System.gc.
 */
final class MemoryWatchdog implements Runnable {
    private final FileBrowserCanvas owner;      // 外部对象的引用

    MemoryWatchdog(FileBrowserCanvas browserCanvas) {
        owner = browserCanvas;
    }

    public final void run() {
    	int sleepTime = 1500;
    	
        while (true) {
            // 等待上一个 sleep 的时间
            try {
            	Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
			}
            if (redrawPending()) {
            	sleepTime = 1500;
            } else if ((System.currentTimeMillis() - owner.lastTick) > 2 * 1000) {     
            	// 标记需要重绘并重绘
                FileBrowserCanvas.needRedraw = true;

                owner.repaint();
	            sleepTime = 1500;
        	} else {
            	sleepTime = 500;
            }
            
            System.gc();
        }
    }

    private static boolean redrawPending() {
        return FileBrowserCanvas.needRedraw;
    }
}
