import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the string table, builds the file manager canvas and the class editor, and
 * reads the jar's resources and theme files for the others.
 */
public final class MT extends MIDlet {
    public static MT instance;
    public static Display display;
    public static FileBrowserCanvas canvas;
    public static BrowserState classLauncher;

    protected final void startApp() {
        // Only the first start builds everything; a resume shows the canvas again.
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            try {
                Settings.stringTable = new StringList(new String(readResource("/res/strings.txt"), "UTF-8"), "\n").toArray();
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            canvas = new FileBrowserCanvas();
            classLauncher = new BrowserState();
        }
        display.setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public final byte[] readResource(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The text of preset theme i: 34 lines, one decimal colour each.
     */
    public final byte[] readTheme(int i) throws IOException {
        return readResource("/res/theme" + i + ".txt");
    }

    public final void loadTheme(int i) {
        try {
            Settings.parseThemeColors(new String(readTheme(i), Settings.encoding));
        } catch (IOException e) {
        }
    }

    /**
     * Applies the colours of a .mtsk theme file.
     */
    public final void applyThemeFile(String path) {
        try {
            Settings.parseThemeColors(new String(FileUtil.readFileBytes(path), Settings.encoding));
        } catch (IOException e) {
        }
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
