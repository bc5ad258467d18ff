/*
 * Turns the selected jar's manifest into a .jad descriptor on a background thread. The constructor
 * captures the active panel and starts the thread. run shows a progress message, reads
 * META-INF/MANIFEST.MF from the archive, appends MIDlet-Jar-Size and MIDlet-Jar-URL, and writes
 * the result next to the jar. Every failure replaces the message text, sets dialogState to 0 and
 * returns. Success clears the message, reloads the panel and selects the new file.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class JarToJadTask implements Runnable {

    private ClassIndex panel;

    public JarToJadTask() {
        // The panel is taken before the thread starts, so run works on this panel even if the user
        // switches panels meanwhile.
        this.panel = FileBrowserCanvas.activePanel();
        new Thread(this).start();
    }

    public final void run() {
        FileBrowserCanvas.message = new TextPanel(
                Settings.stringTable[96] + "\n"
                + Settings.stringTable[68]);
        FileBrowserCanvas.dialogState = 2;
        FileBrowserCanvas.cancelled = false;
        MT.canvas.repaint();

        String name = panel.selectedName();
        String newName;
        String ext = FileUtil.extension(name.toLowerCase());
        // The name is lowercased first, so "APP.JAR" and "app_jar" both qualify.
        if (ext.equals(".jar") || ext.equals("_jar")) { // is .jar file

            ClassFileStore store = new ClassFileStore(false);
            // load manifest from jar file
            byte[] manifestBytes;
            try {
                store.openInput(panel.path + name); // Open the archive

                // Get manifest from jar file
                manifestBytes = store.readEntry("META-INF/MANIFEST.MF");

                store.closeInput(); // Close archive file
            } catch (IOException e) {
                // Closes the archive if reading failed after it was opened; a second failure here
                // is ignored.
                try { store.closeInput(); } catch (IOException e2) {}
                FileBrowserCanvas.message
                        .setText(Settings.stringTable[50]);
                FileBrowserCanvas.dialogState = 0;
                MT.canvas.repaint();
                return;
            }
            if (manifestBytes == null) { // No manifest?
                FileBrowserCanvas.message
                        .setText(Settings.stringTable[97]);
                FileBrowserCanvas.dialogState = 0;
                MT.canvas.repaint();
                return;
            }

            // convert manifest to jad
            String manifest = "";
            try {
                // If the encoding is unsupported the manifest stays empty and the .jad holds only
                // the two appended lines.
                manifest = new String(manifestBytes, Settings.encoding);
            } catch (UnsupportedEncodingException e) {
            }
            String jad;
            try {
                // Retrieve the size of the jar file
                long jarSize = FileUtil
                        .openFile(panel.path + name).fileSize();

                jad = manifest + "\nMIDlet-Jar-Size: " + jarSize
                        + "\nMIDlet-Jar-URL: " + name;
            } catch (IOException e) {
                FileBrowserCanvas.message
                        .setText(Settings.stringTable[98]);
                FileBrowserCanvas.dialogState = 0;
                MT.canvas.repaint();
                return;
            }

            // create new file
            newName = name.substring(0, name.length() - 3) + "jad";
            // The new name drops the last three characters, so "game.jar" becomes "game.jad" and
            // "game_jar" becomes "game_jad".
            try {
                FileUtil.writeFileBytes(panel.path + newName, jad.getBytes(Settings.encoding));
            } catch (IOException e) {
                // An unsupported encoding is an IOException too: nothing was written.
                FileBrowserCanvas.message
                        .setText(Settings.stringTable[99]);
                FileBrowserCanvas.dialogState = 0;
                MT.canvas.repaint();
                return;
            }
            FileBrowserCanvas.message = null;
            // refresh panel and show new file
            panel.reload();
            panel.select(newName);
        } else {
            FileBrowserCanvas.message
                    .setText(Settings.stringTable[100]);
            FileBrowserCanvas.dialogState = 0;
        }
        // Reached after success and after the non-jar message; the error paths repaint and return
        // earlier.
        MT.canvas.repaint();
    }
}
