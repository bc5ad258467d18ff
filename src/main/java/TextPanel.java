/*
 * Holds a message split at newlines and paints it as a box centred vertically on the screen. With
 * wrapping on, setText breaks lines at screenWidth - 6 pixels; without it, lines wider than the
 * screen are right-aligned in paint so their ends stay visible. A line "[ask]" is drawn as two
 * bracketed labels from Settings.stringTable at a quarter and three quarters of the width.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
   private String[] lines;
   /**
    * Set only when wrapping, as the estimated line count; paint uses lines.length instead.
    */
   private int lineCount;
   private boolean wrap = false;

   public TextPanel(String text) {
      this.setText(text);
   }

   public TextPanel(String text, boolean wrapLines) {
      this.wrap = wrapLines;
      this.setText(text);
   }

   public final void setText(String text) {
      StringList source = new StringList(text, "\n");
      if(!this.wrap) {
         this.lines = source.toArray();
      } else {
         int maxWidth = Settings.screenWidth - 6;
         this.lineCount = source.items.size();
         int sourceCount = this.lineCount;

         // estimate the number of lines after wrapping
         for(int line = 0; line < sourceCount; ++line) {
            // Rough estimate: with screenWidth 240 the limit is 234 px and a 500 px line adds 2. If no
            // line reaches the limit, the lines are kept as they are.
            this.lineCount += GraphicsUtil.measureText(source.get(line)) / maxWidth;
         }

         if(this.lineCount == source.items.size()) {
            this.lines = source.toArray();
         } else {
            // Each row starts at x = 0 and a character that would pass maxWidth opens a new row;
            // with 10 px characters and a 234 px limit, 23 fit per row, so a 50-character line
            // becomes 23, 23 and 4.
            int x = 0;
            StringList wrapped = new StringList();

            // break lines character by character to fit the panel width
            for(int line = 0; line < source.items.size(); ++line) {
               String sourceLine = source.get(line);
               String current = "";

               for(int pos = 0; pos < sourceLine.length(); ++pos) {
                  int charWidth = Settings.textFont.charWidth(sourceLine.charAt(pos));
                  if(x + charWidth > maxWidth) {
                     x = 0;
                     wrapped.add(current);
                     current = "";
                  }

                  current = current + sourceLine.charAt(pos);
                  x += charWidth;
               }

               x = 0;
               // The remainder is always added, so an empty source line stays as an empty row.
               wrapped.add(current);
            }

            this.lines = wrapped.toArray();
         }
      }
   }

   public final void paint(Graphics graphics) {
      // Centres the box vertically on Settings.halfScreenHeight: 3 lines of 16 px around 100 start at
      // 76.
      graphics.translate(0, Settings.halfScreenHeight - this.lines.length * Settings.lineHeight / 2);
      graphics.setColor(Settings.themeColors[15]);
      // The fill is 3 px taller than the text rows, and the border sits 1 px inside it and 2 px
      // from the left.
      graphics.fillRect(1, 0, Settings.screenWidth - 2, Settings.lineHeight * this.lines.length + 3);
      graphics.setColor(Settings.themeColors[16]);
      graphics.drawRect(2, 1, Settings.screenWidth - 5, Settings.lineHeight * this.lines.length);
      graphics.translate(0, 2);

      for(int line = 0; line < this.lines.length; ++line) {
         if(this.lines[line].equals("[ask]")) {
            graphics.drawString(" [" + Settings.stringTable[82] + "]", Settings.screenWidth / 4, Settings.lineHeight * line, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("[" + Settings.stringTable[83] + "] ", Settings.screenWidth / 4 * 3, Settings.lineHeight * line, Graphics.TOP | Graphics.HCENTER);
         } else if(!this.wrap && GraphicsUtil.measureText(this.lines[line]) > Settings.screenWidth - 2) {
            graphics.drawString(this.lines[line], Settings.screenWidth - 4, Settings.lineHeight * line, Graphics.TOP | Graphics.RIGHT);
         } else {
            graphics.drawString(this.lines[line], Settings.screenWidth / 2, Settings.lineHeight * line, Graphics.TOP | Graphics.HCENTER);
         }
      }

      // Only the vertical translation is undone, back to 0.
      graphics.translate(0, -graphics.getTranslateY());
   }
}
