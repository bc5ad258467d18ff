/*
 * Holds the application's shared settings and layout values in static fields and moves them to and
 * from a SettingsStore. loadSettings splits the stored record on "!@#" into twelve fields. When
 * the record is missing or short, it sets defaults and writes them back; saveSettings writes the
 * fields in the same order. Font choice drives the line metrics in applyFont, which then
 * recomputes the gradient steps from theme colours 7 to 9, so a theme must be loaded before
 * applyFont runs. Other classes read the public fields directly, such as the gradient values
 * GraphicsUtil uses.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;

public final class Settings {
    /**
     * Number of theme colours; parseThemeColors reads at most this many lines.
     */
    private static int themeSize = 34;
    public static int screenWidth;
    public static int halfScreenWidth;
    public static int screenHeight;
    public static int halfScreenHeight;
    public static int linesPerPage;
    public static int lineHeight;
    public static int halfLineHeight;
    public static int itemHeight;
    public static Font textFont;
    /**
     * Index 6 feeds createButtonImages, 7 to 9 are the top, middle and bottom colours for
     * computeGradient, and 13 is adjusted in parseThemeColors.
     */
    public static int[] themeColors = new int[themeSize];
    public static NameFilter archiveExtensions;
    public static NameFilter imageExtensions;
    public static NameFilter textExtensions;
    /**
     * Stored as the first field of the record; parsed as colours when themeMode is 2 or more.
     */
    public static String customTheme;
    public static int themeMode;
    public static StringList bookmarks;
    public static int fontSize;
    public static int encodingIndex;
    public static int readerMode;
    public static int sortMode;
    private static SettingsStore store = new SettingsStore("MT");
    /**
     * This field and the eleven after it are filled by computeGradient and read by
     * drawGradientPanel.
     */
    public static int startRed;
    public static int startGreen;
    public static int startBlue;
    public static int stepRed;
    public static int stepGreen;
    public static int stepBlue;
    public static int midRed;
    public static int midGreen;
    public static int midBlue;
    public static int lowerStepRed;
    public static int lowerStepGreen;
    public static int lowerStepBlue;
    public static String encoding = "UTF-8";
    public static String[] stringTable;

    /**
     * Reads the help resource in the current encoding; on any failure it returns the exception's
     * text instead, so callers always get a string.
     */
    public static String readHelpText() {
        try {
            return new String(MT.instance.readResource("/res/help.txt"), encoding);
        } catch (UnsupportedEncodingException ex) {
            return ex.toString();
        } catch (IOException ex) {
            return ex.toString();
        }
    }

    /**
     * Turns the embedded code table into bytes and decodes them with the current encoding, after a
     * length check on the table.
     */
    public static String getEmbeddedText() {
        int[] codes = { 77, 84, 50, 46, 48, 230, 181, 139, 232, 175, 149, 231, 137,
                136, 10, 10, 228, 189, 156, 232, 128, 133, 239, 188, 154, 66,
                105, 110, 10, 230, 137, 163, 230, 137, 163, 239, 188, 154, 57,
                50, 49, 53, 53, 56, 52, 52, 53, 10, 97, 103, 114, 106, 46, 99,
                110, 10, 10, 77, 84, 239, 188, 140, 229, 143, 170, 230, 152, 175,
                228, 184, 186, 228, 186, 134, 231, 186, 170, 229, 191, 181, 228, 184,
                128, 228, 184, 170, 228, 186, 186, 232, 128, 140, 229, 145, 189, 229,
                144, 141, 10, 89, 111, 117, 32, 103, 111, 110, 101, 44, 73, 32, 104,
                97, 118, 101, 32, 99, 104, 97, 110, 103, 101, 100, 44, 98, 101, 99,
                97, 117, 115, 101, 32, 111, 102, 32, 121, 111, 117 };
        try {
            // Any change to the length of the embedded data ends in an endless loop.
            if (codes.length + 196 != 333) {
                throw new Exception("");
            } else {
                return new String(toByteArray(codes), encoding);
            }
        } catch (Exception ex) {
            String seed = "a";
            while (true) {
                seed = new StringBuffer().append(seed).append(seed).toString();
            }
        }
    }

    /**
     * Keeps the low eight bits of each value; values above 127 become negative bytes with the same
     * bits, so 230 becomes -26.
     */
    private static byte[] toByteArray(int[] codes) {
        byte[] bytes = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            bytes[i] = (byte) codes[i];
        }
        return bytes;
    }

    /**
     * Rebuilds all three extension filters from space-separated text, giving each filter its text
     * before parse is called.
     */
    private static void setFileFilters(String archiveFilters, String imageFilters,
            String textFilters) {
        archiveExtensions = new NameFilter(" ");
        archiveExtensions.setText(archiveFilters);
        imageExtensions = new NameFilter(" ");
        imageExtensions.setText(imageFilters);
        textExtensions = new NameFilter(" ");
        textExtensions.setText(textFilters);
        archiveExtensions.parse();
        imageExtensions.parse();
        textExtensions.parse();
    }

    public static void applyFont() {
        // Syncs the font entry of the settings menu with fontSize before the font is picked.
        FileBrowserCanvas.menu.items[2].children[1].setSelected(fontSize);
        // fontSize 0 is small, 1 is medium and anything else is large.
        if (fontSize == 0) {
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        } else if (fontSize == 1) {
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        }
        // A font height of 15 gives lineHeight 16 and halfLineHeight 8; itemHeight adds 4 to a
        // line.
        halfLineHeight = (lineHeight = textFont.getHeight() + 1) / 2;
        itemHeight = lineHeight + 4;
        // The rows start below a header line. With screenHeight 320 this gives 320 / 16 - 1 = 19
        // lines; the header, 19 rows and the bar take 16 * 20 + 20 = 340, over 320, so lines are
        // dropped until 16 * 18 + 20 = 308 fits, leaving 17.
        linesPerPage = screenHeight / lineHeight - 1;
        while (lineHeight * (linesPerPage + 1) + itemHeight > screenHeight) {
            linesPerPage--;
        }
        // The halves have just changed, so the gradient steps must be recomputed.
        computeGradient();
    }

    public static String getEncoding() {
        // Index 0 is UTF-8 and index 1 is the alternative from the string table; any other
        // encodingIndex throws ArrayIndexOutOfBoundsException.
        String[] encodings = new String[] { "UTF-8", stringTable[181] };
        return encodings[encodingIndex];
    }

    // Per-row colour steps for the upper and lower halves of a line.
    public static void computeGradient() {
        int halfHeight = halfLineHeight;
        int lowerHeight = lineHeight - halfLineHeight;
        // When either half has zero rows, the previous steps are kept, which also avoids dividing
        // by zero.
        if (halfHeight != 0 && lowerHeight != 0) {
            int topRed = themeColors[7] >> 16 & 0xff;
            int middleRed = themeColors[8] >> 16 & 0xff;
            int bottomRed = themeColors[9] >> 16 & 0xff;
            int topGreen = themeColors[7] >> 8 & 0xff;
            int middleGreen = themeColors[8] >> 8 & 0xff;
            int bottomGreen = themeColors[9] >> 8 & 0xff;
            int topBlue = themeColors[7] & 0xff;
            int middleBlue = themeColors[8] & 0xff;
            int bottomBlue = themeColors[9] & 0xff;
            startRed = topRed;
            startGreen = topGreen;
            startBlue = topBlue;
            // Steps truncate: top red 0 and middle red 200 with halfHeight 8 give 25 per row,
            // reaching 200 at the middle row.
            stepRed = (middleRed - topRed) / halfHeight;
            stepGreen = (middleGreen - topGreen) / halfHeight;
            stepBlue = (middleBlue - topBlue) / halfHeight;
            midRed = middleRed;
            midGreen = middleGreen;
            midBlue = middleBlue;
            lowerStepRed = (bottomRed - middleRed) / lowerHeight;
            lowerStepGreen = (bottomGreen - middleGreen) / lowerHeight;
            lowerStepBlue = (bottomBlue - middleBlue) / lowerHeight;
        }
    }

    public static void parseThemeColors(String text) {
        StringList list = new StringList(text, "\n");
        int size = list.items.size();
        // A short list first loads built-in theme 0, then the lines present overwrite themeColors
        // from index 0. A line that is not a decimal integer makes parseInt throw
        // NumberFormatException.
        if (size < themeSize) {
            MT.instance.loadTheme(0);
        }
        if (size > themeSize) {
            size = themeSize;
        }
        for (int i = 0; i < size; i++) {
            themeColors[i] = Integer.parseInt(list.get(i));
        }
        if (themeColors[13] == 15790320) {
            themeColors[13] = 15856113;
        }
        // Colours 7 to 9 may have changed, so the steps are recomputed.
        computeGradient();
    }

    public static void saveSettings() {
        // Field order here must match the indices read in loadSettings: 0 custom theme, 1 theme
        // mode, 2 and 3 panel paths, 4 to 6 filters, 7 bookmarks, 8 font, 9 encoding, 10 reader,
        // 11 sort.
        // A value containing the separator would shift every later field.
        StringBuffer buffer = new StringBuffer(customTheme).append("!@#")
                .append(themeMode).append("!@#")
                .append(FileBrowserCanvas.leftPanel.path).append("!@#")
                .append(FileBrowserCanvas.rightPanel.path).append("!@#")
                .append(archiveExtensions.text.trim()).append("!@#")
                .append(imageExtensions.text.trim()).append("!@#")
                .append(textExtensions.text.trim()).append("!@#");
        if (bookmarks != null && bookmarks.items.size() > 0) {
            int size = bookmarks.items.size();
            for (int i = 0; i < size; i++) {
                // Each bookmark is followed by "*", so a path containing "*" splits into two
                // entries when read back.
                buffer.append(bookmarks.get(i)).append("*");
            }
        } else {
            // "?" marks an empty bookmark list; loadSettings tests for exactly this token.
            buffer.append("?");
        }
        buffer.append("!@#").append(fontSize).append("!@#")
                .append(encodingIndex).append("!@#").append(readerMode)
                .append("!@#").append(sortMode);
        // The whole settings record is written as one string.
        store.writeValue(buffer.toString());
    }

    public static void loadSettings() {
        String raw = store.readValue();
        StringList list = new StringList(raw, "!@#");
        // A missing record, or one with fewer than 12 fields, falls back to defaults; longer
        // records are read by index and the extra fields are ignored.
        if (store.empty || list.items.size() < 12) {
            readerMode = 0;
            encodingIndex = 0;
            themeMode = 0;
            sortMode = 1;
            fontSize = 2;
            // The theme is loaded before applyFont because applyFont ends in computeGradient,
            // which reads theme colours 7 to 9.
            MT.instance.loadTheme(0);
            applyFont();
            try {
                customTheme = new String(MT.instance.readTheme(0), encoding);
            } catch (IOException e) {
            }
            bookmarks = new StringList();
            setFileFilters(".zip .jar _jar", ".jpg .png .bmp .gif",
                    ".txt .java .jad .mf");
            FileBrowserCanvas.leftPanel.path = "/";
            FileBrowserCanvas.rightPanel.path = "/";
            FileBrowserCanvas.menu.items[2].children[0].setSelected(themeMode);
            FileBrowserCanvas.menu.items[2].children[2].setSelected(readerMode);
            FileBrowserCanvas.menu.items[2].children[3].setSelected(encodingIndex);
            FileBrowserCanvas.menu.items[2].children[4].setSelected(sortMode);
            TextCodec.encoding = getEncoding();
            // Writing the defaults back means the next start finds a full record.
            saveSettings();
        } else {
            customTheme = list.get(0);
            themeMode = Integer.parseInt(list.get(1));
            fontSize = Integer.parseInt(list.get(8));
            encodingIndex = Integer.parseInt(list.get(9));
            readerMode = Integer.parseInt(list.get(10));
            sortMode = Integer.parseInt(list.get(11));
            // Modes 0 and 1 pick a built-in theme; 2 and above parse the stored custom theme
            // colours.
            if (themeMode < 2) {
                MT.instance.loadTheme(themeMode);
            } else {
                parseThemeColors(customTheme);
            }
            applyFont();
            FileBrowserCanvas.leftPanel.path = list.get(2);
            FileBrowserCanvas.rightPanel.path = list.get(3);
            setFileFilters(list.get(4), list.get(5), list.get(6));
            // The token written for an empty bookmark list maps back to an empty list; any other
            // value is split on "*".
            if (!list.get(7).equals("?")) {
                bookmarks = new StringList(list.get(7), "*");
            } else {
                bookmarks = new StringList();
            }
            FileBrowserCanvas.menu.items[2].children[0].setSelected(themeMode);
            FileBrowserCanvas.menu.items[2].children[2].setSelected(readerMode);
            FileBrowserCanvas.menu.items[2].children[3].setSelected(encodingIndex);
            FileBrowserCanvas.menu.items[2].children[4].setSelected(sortMode);
            // The text codec follows the stored encoding choice.
            TextCodec.encoding = getEncoding();
        }
    }
}
