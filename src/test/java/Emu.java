import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in MicroEmulator without a window, once per test JVM, and works it as a user
 * would: keys, commands and text fields of the current screen. Files live under c/ of the
 * emulator's file system.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8, STAR = 42, POUND = 35;
    private static File home;

    public static synchronized void start() throws Exception {
        if (home != null) {
            return;
        }
        home = Files.createTempDirectory("mt").toFile();
        System.setProperty("user.home", home.getPath());
        new File(home, ".microemulator/filesystem/c").mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--impl",
                "org.microemu.cldc.file.FileSystem", "MT" });
        until(() -> MT.canvas != null && MT.display.getCurrent() == MT.canvas);
    }

    /** A file or folder below the c/ root; its panel path is "/c/" + rel. */
    public static File file(String rel) {
        return new File(home, ".microemulator/filesystem/c/" + rel);
    }

    /** A new empty folder c/name/, and both panels back on the canvas with nothing open. */
    public static File dir(String name) throws Exception {
        File dir = file(name);
        if (dir.exists()) {
            delete(dir);
        }
        dir.mkdirs();
        sync(() -> {
            FileBrowserCanvas.dialog = null;
            FileBrowserCanvas.message = null;
            FileBrowserCanvas.dialogState = 0;
            FileBrowserCanvas.showingMenu = false;
            FileBrowserCanvas.ignoreNextKey = false;
            FileBrowserCanvas.leftActive = true;
            MT.display.setCurrent(MT.canvas);
            return null;
        });
        return dir;
    }

    public static void write(String rel, byte[] data) throws IOException {
        File f = file(rel);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    public static byte[] read(String rel) throws IOException {
        return Files.readAllBytes(file(rel).toPath());
    }

    /** Points a panel at a folder (a panel path such as "/c/x/") and reloads it. */
    public static void show(ClassIndex panel, String path) throws Exception {
        sync(() -> {
            panel.archive = null;
            panel.path = path;
            panel.cursorRow = panel.scrollTop = 0;
            panel.reload();
            MT.canvas.repaint();
            return null;
        });
    }

    /** Puts the cursor of the active panel on a name. */
    public static void select(String name) throws Exception {
        sync(() -> {
            FileBrowserCanvas.activePanel().select(name);
            return null;
        });
    }

    public static void press(int keyCode) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        settle();
    }

    public static void hold(int keyCode) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        Thread.sleep(700);
        access.keyReleased(keyCode);
        settle();
    }

    public static Displayable current() {
        return MT.display.getCurrent();
    }

    /** Fires the command with this label on the current screen. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Selects row i of the current List and fires its select command. */
    public static void choose(int i) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(i, true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
        settle();
    }

    /** Types into the n-th text field of the current Form. */
    public static void type(int n, String text) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && n-- == 0) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no text field");
    }

    /** The lines a MessageBubble or TextPanel shows, joined with "\n". */
    public static String text(Object shown) throws Exception {
        java.lang.reflect.Field lines = shown.getClass().getDeclaredField("lines");
        lines.setAccessible(true);
        return String.join("\n", (String[]) lines.get(shown));
    }

    /**
     * Starts the MIDlet again as a new process would: fresh settings store object (its "empty"
     * flag is set once per process), the canvas and editor built anew from the saved record.
     */
    public static void restart() throws Exception {
        java.lang.reflect.Field store = Settings.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, new SettingsStore("MT"));
        sync(() -> {
            MT.canvas = null;
            MT.instance.startApp();
            return null;
        });
    }

    /** Waits until the condition holds, at most 10 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
        settle();
    }

    /** Runs a menu command of the file manager, as its menu item does. */
    public static void run(int command) throws Exception {
        sync(() -> {
            MT.canvas.runCommand(command);
            return null;
        });
    }

    /** Runs on the event thread after every queued event, lets the events it queued run, and returns its result. */
    public static <T> T sync(Callable<T> task) throws Exception {
        T result = once(task);
        settle();
        return result;
    }

    private static <T> T once(Callable<T> task) throws Exception {
        Object[] result = new Object[3];
        MT.display.callSerially(() -> {
            try {
                result[0] = task.call();
            } catch (Throwable t) {
                result[1] = t;
            }
            synchronized (result) {
                result[2] = Boolean.TRUE;
                result.notifyAll();
            }
        });
        synchronized (result) {
            long end = System.currentTimeMillis() + 10000;
            while (result[2] == null && System.currentTimeMillis() < end) {
                result.wait(50);
            }
        }
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] != null) {
            throw new RuntimeException((Throwable) result[1]);
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Lets queued events and the repaints they asked for run. */
    public static void settle() throws Exception {
        // a screen change asked for by an event is queued behind it
        once(() -> null);
        once(() -> null);
        Thread.sleep(30);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
