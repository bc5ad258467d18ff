/**
 * Drives a BrowserScreen's frame animation forever: every 150 ms, once the screen is animating
 * with frames and untouched for over 700 ms, it shows frames 1 to 4 at 100 ms each, then frame 0.
 */
final class FrameTicker implements Runnable {
   private final BrowserScreen canvas;

   FrameTicker(BrowserScreen host) {
      this.canvas = host;
   }

   public final void run() {
      while(true) {
         try {
            Thread.sleep(150L);
         } catch (Exception e) {}

         if(this.canvas.animating && this.canvas.frames != null && System.currentTimeMillis() - this.canvas.lastTouch > 700L) {
            // A newer lastTouch ends the run early; only reaching frame 4 clears animating.
            for(int i = 1; i < 5 && System.currentTimeMillis() - this.canvas.lastTouch >= 700L; ++i) {
               this.canvas.frameIndex = i;
               this.canvas.repaint();

               try {
                  Thread.sleep(100L);
               } catch (Exception e) {}

               if(i == 4) {
                  this.canvas.animating = false;
               }
            }

            this.canvas.frameIndex = 0;
            this.canvas.repaint();
         }
      }
   }
}
