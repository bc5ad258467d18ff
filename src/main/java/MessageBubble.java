/*
 * Renders a speech bubble once in the constructor: the text is split at newlines, wrapped when a
 * line exceeds two thirds of the screen width, and drawn into bubbleImage as a rounded body with a
 * triangular arrow above or below it. draw later places that image so the arrow tip sits on a
 * given point and writes the lines over it, turning a line "[ask]" into an "O" and an "X" at a
 * quarter and three quarters of the width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBubble {
   private Image bubbleImage;
   private String[] lines;
   private boolean below;
   private int arrowHeight;
   private int bodyHeight;
   private int bubbleWidth;
   private int bubbleHeight;
   /**
    * Horizontal position of the arrow tip inside the image; the constructor mirrors it for a
    * right-hand arrow, so draw subtracts it the same way in both cases.
    */
   private int arrowX;
   private boolean centered = false;

   public final void draw(Graphics graphics, int x, int y) {
      // (x, y) is the arrow tip, so shifting by arrowX aligns it. bubbleHeight is the full image
      // height, so with the arrow under the body the image bottom lands on y.
      int left = x - this.arrowX;
      int top = this.below?y:y - this.bubbleHeight;
      graphics.drawImage(this.bubbleImage, left, top, Graphics.TOP | Graphics.LEFT);
      // Text starts 3 px in from the left and 1 px below the body top, which sits arrowHeight
      // lower when the arrow is above.
      graphics.translate(left + 3, (this.below?top + this.arrowHeight:top) + 1);
      graphics.setColor(Settings.themeColors[14]);

      for(int line = 0; line < this.lines.length; ++line) {
         if(!this.lines[line].equals("[ask]")) {
            if(this.centered) {
               graphics.drawString(this.lines[line], this.bubbleWidth / 2 - 2, line * Settings.lineHeight, Graphics.TOP | Graphics.HCENTER);
            } else {
               graphics.drawString(this.lines[line], 0, line * Settings.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            graphics.drawString("O", this.bubbleWidth / 4 - 3, line * Settings.lineHeight, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("X", this.bubbleWidth / 4 * 3 - 3, line * Settings.lineHeight, Graphics.TOP | Graphics.HCENTER);
         }
      }

      // Subtracting the current translation returns the origin to 0, 0 rather than to any
      // translation set before the call.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
   }

   public MessageBubble(String text, boolean arrowLeft, boolean below, boolean centered) {
      this.centered = centered;
      this.below = below;
      StringList source = new StringList(text, "\n");
      // Two thirds of the screen width minus 4; with screenWidth 240 this is 156 px.
      int maxWidth = (Settings.screenWidth << 1) / 3 - 4;
      this.arrowX = Settings.screenWidth / 8;
      // The arrow is two thirds of a line long, e.g. 10 px for a 16 px line.
      this.arrowHeight = (Settings.lineHeight << 1) / 3;
      int lineCount = source.items.size();
      int widest = 0;
      int sourceCount = lineCount;

      // estimate the number of wrapped lines and find the widest line
      for(int line = 0; line < sourceCount; ++line) {
         int width = GraphicsUtil.measureText(source.get(line));
         // Each line adds one extra line per whole maxWidth it spans, e.g. 400 px against 156 px
         // adds 2.
         lineCount += width / maxWidth;
         widest = Math.max(widest, width);
      }

      // When wrapping, the width grows by 4 px while the wrap loop measures each row from x = 3; a
      // character that would pass contentWidth starts the next row.
      int contentWidth = Math.min(widest, maxWidth) + 1;
      if(lineCount != source.items.size()) {
         contentWidth += 4;
         int x = 3;
         StringList wrapped = new StringList();

         // break lines character by character to fit the bubble width
         for(int line = 0; line < source.items.size(); ++line) {
            String sourceLine = source.get(line);
            String current = "";

            for(int pos = 0; pos < sourceLine.length(); ++pos) {
               int charWidth = Settings.textFont.charWidth(sourceLine.charAt(pos));
               if(x + charWidth > contentWidth) {
                  x = 3;
                  wrapped.add(current);
                  current = "";
               }

               current = current + sourceLine.charAt(pos);
               x += charWidth;
            }

            x = 3;
            wrapped.add(current);
         }

         this.lines = wrapped.toArray();
         lineCount = this.lines.length;
      } else {
         this.lines = source.toArray();
      }

      // An arrow position beyond a narrow bubble is pulled in to contentWidth - arrowHeight, e.g.
      // 40 - 10 = 30.
      if(this.arrowX > contentWidth) {
         this.arrowX = contentWidth - this.arrowHeight;
      }

      // The body holds one lineHeight per line plus 2 px: 3 lines of 16 px give 50 px, and a 10 px
      // arrow makes the image 60 px high and contentWidth + 6 wide.
      this.bodyHeight = lineCount * Settings.lineHeight + 2;
      Image image = Image.createImage(this.bubbleWidth = contentWidth + 6, this.bubbleHeight = this.bodyHeight + this.arrowHeight);
      Graphics g;
      (g = image.getGraphics()).setColor(15790320);
      g.fillRect(0, 0, this.bubbleWidth, this.bubbleHeight);
      g.setColor(Settings.themeColors[13]);
      if(below) {
         g.fillRoundRect(0, this.arrowHeight, this.bubbleWidth, this.bodyHeight, Settings.halfLineHeight, Settings.halfLineHeight);
      } else {
         g.fillRoundRect(0, 0, this.bubbleWidth, this.bodyHeight, Settings.halfLineHeight, Settings.halfLineHeight);
      }

      if(!arrowLeft) {
         // A right-hand arrow is mirrored, e.g. 30 px from the left becomes 161 - 30 = 131.
         this.arrowX = contentWidth - this.arrowX;
      }

      if(below) {
         // The tip lies on the outer edge at arrowX and the base on the body edge, extending half
         // an arrowHeight right of the tip for a left arrow or left of it for a right arrow.
         g.fillTriangle(this.arrowX, 0, arrowLeft?this.arrowX:this.arrowX - this.arrowHeight / 2, this.arrowHeight, arrowLeft?this.arrowX + this.arrowHeight / 2:this.arrowX, this.arrowHeight);
      } else {
         g.fillTriangle(this.arrowX, this.bodyHeight + this.arrowHeight, arrowLeft?this.arrowX:this.arrowX - this.arrowHeight / 2, this.bodyHeight, arrowLeft?this.arrowX + this.arrowHeight / 2:this.arrowX, this.bodyHeight);
      }

      this.bubbleImage = GraphicsUtil.makeBackgroundTransparent(image, 180);
   }

   /**
    * Lines stay left-aligned with this constructor.
    */
   public MessageBubble(String text, boolean arrowLeft, boolean below) {
      this(text, arrowLeft, below, false);
   }
}
