/*
 * Shows one picture full screen, read either from a file under the active panel's path or from an
 * entry inside the panel's archive through ClassFileStore. The constructor loads the selected
 * name, collects the panel's image names into fileList and starts a caption timer; keys then pan,
 * step through fileList, rotate, toggle the background or return to MT.canvas. Each successful
 * load starts a run thread that blanks the caption after a second, and requestCount lets only the
 * newest such thread do it. If the first load fails, an error goes to FileBrowserCanvas and this
 * canvas is never shown.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewer extends Canvas implements Runnable {
   private Image image;
   private int offsetX;
   private int offsetY;
   private int background = 0;
   /**
    * The panel at construction time; its path, archive fields and entries decide where every image
    * is read from.
    */
   private ClassIndex panel;
   private String errorText;
   private String caption;
   private StringList fileList;
   /**
    * Position in fileList of the image shown; stepping wraps it around both ends.
    */
   private int index;
   private int requestCount;
   private boolean showInfo;

   public ImageViewer() {
      this.panel = FileBrowserCanvas.activePanel();
      this.errorText = null;
      this.caption = "";
      this.requestCount = 0;
      this.showInfo = false;
      this.setFullScreenMode(true);

      // OutOfMemoryError is caught around both loading paths because decoding a large image can
      // exhaust the heap; it reports the same table entry as title and details.
      try {
         // A null archive means the name is a plain file under the panel's path.
         if(this.panel.archive == null) {
            try {
               FileConnection connection;
               InputStream stream = (connection = FileUtil.openFile(this.panel.path + this.panel.selectedName())).openInputStream();
               try { this.image = Image.createImage(stream); } finally { stream.close(); connection.close(); }
            } catch (IOException e) {
               showError(Settings.stringTable[119], e.toString());
               return;
            }
         } else {
            ClassFileStore store = new ClassFileStore(false);

            try {
               // The archive is opened as a file under the panel path, and the entry name joins
               // archivePath with the selected name.
               store.openInput(this.panel.path + this.panel.archiveName);
               byte[] data = store.readEntry(this.panel.archivePath + this.panel.selectedName());
               store.closeInput();
               this.image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
               // The store is closed on any failure, ignoring a second IOException, before the
               // error is reported.
               try { store.closeInput(); } catch (IOException e2) {}
               showError(Settings.stringTable[119], e.toString());
               return;
            }
         }
      } catch (OutOfMemoryError e) {
         showError(Settings.stringTable[119], Settings.stringTable[119]);
         return;
      }

      this.fileList = new StringList();

      // collect the viewable files and remember the position of the opened one
      for(int i = 0; i < this.panel.entries.length; ++i) {
         // Only names whose extension appears in Settings.imageExtensions take part in stepping.
         if(Settings.imageExtensions.matches(FileUtil.extension(this.panel.entries[i]))) {
            this.fileList.add(this.panel.entries[i]);
         }

         // index takes the last fileList position each time the selected name is met, so it points
         // at the opened file when its extension matched.
         if(this.panel.entries[i].equals(this.panel.selectedName())) {
            this.index = this.fileList.items.size() - 1;
         }
      }

      // Starting offsets put the image centre on the screen centre, e.g. 120, 160 on a 240 by 320
      // screen.
      this.offsetX = this.getWidth() / 2;
      this.offsetY = this.getHeight() / 2;
      this.caption = this.panel.selectedName();
      (new Thread(this)).start();
      // The display switches here only after a successful load; every error path above returns
      // first.
      MT.display.setCurrent(this);
   }

   private void loadCurrentImage() {
      // With fewer than two images there is nothing to step to, so image and caption stay as they
      // are.
      if(this.fileList.items.size() >= 2) {
         this.errorText = null;
         // Releasing the old image before decoding the next keeps only one in memory; on failure
         // image stays null and paint shows errorText instead.
         this.image = null;
         this.offsetX = this.getWidth() / 2;
         this.offsetY = this.getHeight() / 2;

         try {
            if(this.panel.archive == null) {
               try {
                  FileConnection connection;
                  InputStream stream = (connection = FileUtil.openFile(this.panel.path + this.fileList.get(this.index))).openInputStream();
                  try { this.image = Image.createImage(stream); } finally { stream.close(); connection.close(); }
               } catch (IOException e) {
                  this.errorText = e.toString();
                  return;
               }
            } else {
               ClassFileStore store = new ClassFileStore(false);

               try {
                  store.openInput(this.panel.path + this.panel.archiveName);
                  byte[] data = store.readEntry(this.panel.archivePath + this.fileList.get(this.index));
                  store.closeInput();
                  this.image = Image.createImage(data, 0, data.length);
               } catch (Exception e) {
                  try { store.closeInput(); } catch (IOException e2) {}
                  this.errorText = e.toString();
                  return;
               }
            }
         } catch (OutOfMemoryError e) {
            this.errorText = Settings.stringTable[119];
            return;
         }

         // Caption and timer are updated only after a successful load.
         this.caption = this.fileList.get(this.index);
         (new Thread(this)).start();
      }
   }

   protected final void paint(Graphics graphics) {
      graphics.setColor(this.background);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      graphics.setColor(16711680);
      if(this.errorText == null) {
         // The anchor is HCENTER | VCENTER, so the offsets are the image centre.
         graphics.drawImage(this.image, this.offsetX, this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
         if(!this.showInfo) {
            graphics.drawString(this.caption, 2, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            // With showInfo on, the name and pixel size, e.g. "320x240", stay on screen whatever
            // the caption timer does.
            graphics.drawString(this.fileList.get(this.index), 2, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("" + this.image.getWidth() + "x" + this.image.getHeight(), 2, graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
         }
      } else {
         // The error branch skips the image, which may be null after a failed load.
         graphics.drawString(this.fileList.get(this.index), 2, 0, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(this.errorText, 2, graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }

   protected final void keyPressed(int keyCode) {
      Image source;
      switch (ClassFileStore.mapCode(keyCode)) {
         case 1:
            this.showInfo = !this.showInfo;
            break;
         case 2:
            // Panning moves the centre by a sixth of the screen, e.g. 53 px on a 320 px tall
            // screen; the offsets have no bounds, so the image can leave the screen.
            this.offsetY -= this.getHeight() / 6;
            break;
         case 4:
            this.offsetX -= this.getWidth() / 6;
            break;
         case 5:
            this.offsetX = this.getWidth() / 2;
            this.offsetY = this.getHeight() / 2;
            break;
         case 6:
            this.offsetX += this.getWidth() / 6;
            break;
         case 8:
            this.offsetY += this.getHeight() / 6;
            break;
         case 10:
            // Stepping back from 0 wraps to the last image; loadCurrentImage then reloads, or does
            // nothing when only one image is listed.
            if(--this.index < 0) {
               this.index = this.fileList.items.size() - 1;
            }

            this.loadCurrentImage();
            break;
         case 11:
            if(++this.index >= this.fileList.items.size()) {
               this.index = 0;
            }

            this.loadCurrentImage();
            break;
         case 12: {
            // rotate clockwise: each source row becomes a column from the right; a file that
            // failed to load has no image to turn
            if ((source = this.image) == null) break;
            int width = source.getWidth();
            int height = source.getHeight();
            // The rotated image swaps width and height: a 3 by 2 source gives 2 by 3, and source
            // row 0 becomes the right-hand column x = 1.
            Image rotated = Image.createImage(height, width);
            int[] row = new int[width];
            Graphics target = rotated.getGraphics();

            for(int y = 0; y < height; ++y) {
               source.getRGB(row, 0, width, 0, y, width, 1);
               // With width 1 and scan length 1, each element of row lands one pixel further down
               // the column, so source pixel (x, y) ends at (height - 1 - y, x).
               target.drawRGB(row, 0, 1, height - y - 1, 0, 1, width, true);
            }

            this.image = rotated;
            break;
         }
         case 13: {
            // rotate counter-clockwise: each reversed source row becomes a column from the left
            if ((source = this.image) == null) break;
            int width = source.getWidth();
            int height = source.getHeight();
            Image rotated = Image.createImage(height, width);
            int[] row = new int[width];
            Graphics target = rotated.getGraphics();

            for(int y = 0; y < height; ++y) {
               source.getRGB(row, 0, width, 0, y, width, 1);
               // A fresh array per row keeps the read row intact while its pixels are copied back
               // to front.
               int[] reversed = new int[row.length];

               for(int x = 0; x < row.length; ++x) {
                  reversed[row.length - 1 - x] = row[x];
               }

               row = reversed;
               // Column y receives the reversed row, so source pixel (x, y) ends at (y, width - 1
               // - x).
               target.drawRGB(row, 0, 1, y, 0, 1, width, true);
            }

            this.image = rotated;
            break;
         }
         case 14:
         case 15:
            // Both cases toggle the fill between 0 and 16777215.
            this.background = this.background == 0?16777215:0;
            break;
         case 18:
            // Hands the last viewed name back to the panel, then releases the image and list
            // before leaving.
            this.panel.select(this.fileList.get(this.index));
            this.image = null;
            this.fileList = null;
            MT.display.setCurrent(MT.canvas);
            break;
         default:
            break;
      }

      // Every key, recognised or not, ends in a repaint, which also shows the result of a reload.
      this.repaint();
   }

   /**
    * Reports a failure through the file browser canvas: dialogState is reset to 0 and a wrapping
    * TextPanel holding title and details on separate lines becomes its message.
    */
   private static void showError(String title, String details) {
      FileBrowserCanvas.dialogState = 0;
      FileBrowserCanvas.message = new TextPanel(title + "\n" + details, true);
      MT.canvas.repaint();
   }

   public final void run() {
      // Each run takes a ticket; if image A starts run 1 and image B starts run 2 within the
      // second, run 1 wakes to find requestCount at 2 and leaves B's caption alone.
      int request = ++this.requestCount;

      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
      }

      // hide the caption only if no newer image was loaded meanwhile
      if(request == this.requestCount) {
         this.caption = "";
         this.repaint();
      }

   }
}
