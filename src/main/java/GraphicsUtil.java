/*
 * Drawing helpers for vertical colour gradients, translucent button strips, text width and image
 * transparency. The gradient methods split an area into an upper and a lower part and fill each
 * row by row through drawGradientRows. The colours come either from three given colours or from
 * the steps that Settings.computeGradient stores. The static initializer fixes the background
 * pixel value that makeBackgroundTransparent compares against.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
    /**
     * Pixel value as getRGB reports it for the colour drawn in the static block, alpha byte
     * included, so it compares directly with pixels read back from other images.
     */
    private static int backgroundColor;

    static {
        Image image;
        Graphics graphics;
        (graphics = (image = Image.createImage(1, 1)).getGraphics()).setColor(
                15790320);
        graphics.fillRect(0, 0, 1, 1);
        int[] pixels = new int[1];
        // Reading the pixel back, rather than using the constant, gives the value in the form this
        // device's images store it.
        image.getRGB(pixels, 0, 1, 0, 0, 1, 1);
        backgroundColor = pixels[0];
    }

    /**
     * Draws one line at y1 in the start colour, then one line for each row down to y2, adding the
     * steps before each, so y2 - y1 + 1 lines in all. The steps are integers, so the last row can
     * fall short of the target: 0 to 255 over 10 rows with step 25 ends at 250. A component
     * outside 0 to 255 makes setColor throw, and the catch ends the band at that row.
     */
    private static void drawGradientRows(Graphics graphics, int x1, int y1,
            int x2, int y2, int red, int green, int blue, int redStep,
            int greenStep, int blueStep) {
        graphics.setColor(red, green, blue);
        graphics.drawLine(x1, y1, x2, y1);
        int rows = y2 - y1;
        try {
            for (int row = 0; row < rows; row++) {
                graphics.setColor(red += redStep, green += greenStep,
                        blue += blueStep);
                graphics.drawLine(x1, y1 + row + 1, x2, y1 + row + 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills a band whose upper part fades from top to mid over height - height/2 rows and whose
     * lower part fades from mid to bottom over height/2 rows; for height 7 that is 4 and 3. The
     * lower part starts on the last row of the upper part and redraws it in the mid colour. Height
     * must be at least 2, since height/2 is a divisor.
     */
    public static void drawGradientBand(Graphics graphics, int x, int y,
            int width, int height, int topColor, int midColor, int bottomColor) {
        int halfHeight = height / 2;
        int restHeight = height - halfHeight;
        int topRed = topColor >> 16 & 0xff;
        int midRed = midColor >> 16 & 0xff;
        int bottomRed = bottomColor >> 16 & 0xff;
        int topGreen = topColor >> 8 & 0xff;
        int midGreen = midColor >> 8 & 0xff;
        int bottomGreen = bottomColor >> 8 & 0xff;
        int topBlue = topColor & 0xff;
        int midBlue = midColor & 0xff;
        int bottomBlue = bottomColor & 0xff;
        drawGradientRows(graphics, 0, 0, width, 0 + restHeight, topRed,
                topGreen, topBlue, (midRed - topRed) / restHeight,
                (midGreen - topGreen) / restHeight,
                (midBlue - topBlue) / restHeight);
        drawGradientRows(graphics, 0, restHeight + 0, width, height, midRed,
                midGreen, midBlue, (bottomRed - midRed) / halfHeight,
                (bottomGreen - midGreen) / halfHeight,
                (bottomBlue - midBlue) / halfHeight);
    }

    /**
     * Does the same two-part fill between x and right, using the start colours and steps
     * precomputed by Settings.computeGradient. The split lies halfLineHeight below y, matching the
     * halves those steps were computed for.
     */
    public static void drawGradientPanel(Graphics graphics, int x, int y,
            int right, int bottom) {
        drawGradientRows(graphics, x, y, right,
                y + Settings.halfLineHeight, Settings.startRed,
                Settings.startGreen, Settings.startBlue, Settings.stepRed,
                Settings.stepGreen, Settings.stepBlue);
        drawGradientRows(graphics, x, y + Settings.halfLineHeight, right,
                bottom, Settings.midRed, Settings.midGreen, Settings.midBlue,
                Settings.lowerStepRed, Settings.lowerStepGreen,
                Settings.lowerStepBlue);
    }

    /**
     * Replaces the alpha byte of every pixel in place and builds an image from the array. The
     * caller's array is changed, but because the whole alpha byte is overwritten each time, the
     * same array can be passed again with another alpha.
     */
    private static Image createTintedImage(int[] pixels, int alpha, int width,
            int height) {
        int alphaBits = alpha << 24;
        for (int index = 0; index < pixels.length; index++) {
            pixels[index] = alphaBits | pixels[index] & 0xffffff;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Returns five strips, each 3 pixels wide and filled with themeColors[6], with alpha falling
     * from 150 to 70 in steps of 20; all five come from one pixel array read once.
     */
    public static Image[] createButtonImages(int buttonHeight) {
        Image image = Image.createImage(3, buttonHeight);
        Image[] images = new Image[5];
        Graphics graphics;
        (graphics = image.getGraphics()).setColor(Settings.themeColors[6]);
        graphics.fillRect(0, 0, 3, buttonHeight);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        images[0] = createTintedImage(pixels, 150, width, height);
        images[1] = createTintedImage(pixels, 130, width, height);
        images[2] = createTintedImage(pixels, 110, width, height);
        images[3] = createTintedImage(pixels, 90, width, height);
        images[4] = createTintedImage(pixels, 70, width, height);
        return images;
    }

    /**
     * Sums the width of each character in the settings font; an empty string measures 0.
     */
    public static int measureText(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += Settings.textFont.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Makes pixels exactly equal to backgroundColor fully transparent and gives all others alpha
     * 180; the int argument is not read.
     */
    public static Image makeBackgroundTransparent(Image image, int unused) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int alpha = 180;
        int alphaBits = alpha << 24;
        for (int index = 0; index < pixels.length; index++) {
            if (pixels[index] == backgroundColor) {
                pixels[index] = 0;
            } else {
                pixels[index] = alphaBits | pixels[index] & 0xffffff;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
