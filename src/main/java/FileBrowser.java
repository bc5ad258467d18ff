/*
 * Lets the user walk the device file system in a list and open a ".i" file into the host's editor.
 * The constructor and each navigation step change currentDir and then call loadEntries, which runs
 * run on a new thread and waits for it, so the list is rebuilt before control returns. At "/" run
 * lists the file system roots; elsewhere it lists a "..." row for going up, then subdirectories,
 * then ".i" files. When the host has an editor, choosing a ".i" file hands its full path to a
 * FileLoader on its own thread.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class FileBrowser extends List implements Runnable, CommandListener {
   private Enumeration entries;
   private Command exitCommand;
   private Command backCommand;
   private Command selectCommand;
   private String startDir;
   private String currentDir;
   /**
    * Supplies the icons drawn beside rows and the editor that receives opened files and whose
    * display the exit command switches.
    */
   private final BrowserState host;

   public FileBrowser(BrowserState host) {
      // An IMPLICIT list, so choosing a row fires the select command.
      super(null, List.IMPLICIT);
      this.host = host;
      this.exitCommand = new Command("\u0412\u044b\u0445\u043e\u0434", Command.EXIT, 1);
      this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 0);
      this.selectCommand = new Command("\u0412\u044b\u0431\u043e\u0440", Command.OK, 0);
      this.startDir = "";
      this.currentDir = FileBrowserCanvas.activePanel().path;
      this.setSelectCommand(this.selectCommand);
      // startDir keeps the panel's path so that exit and file opening can put currentDir back to
      // it.
      this.startDir = this.currentDir;
      this.addCommand(this.exitCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
      this.loadEntries();
   }

   public final void run() {
      try {
         // Clearing first means an IOException from opening or listing leaves the list empty.
         this.deleteAll();
         if("/".equals(this.currentDir)) {
            this.entries = FileSystemRegistry.listRoots();

            while(this.entries.hasMoreElements()) {
               this.append((String)this.entries.nextElement(), this.host.icons[1]);
            }

            return;
         }

         FileConnection connection = (FileConnection)Connector.open("file://" + this.currentDir, Connector.READ);
         try { this.entries = connection.list(); } finally { connection.close(); }
         this.append("...", this.host.icons[0]);
         // Each directory is inserted at dirPosition, after "..." and any earlier directories,
         // while ".i" files are appended at the end and other names are skipped; entries "a/",
         // "x.i", "b/", "y.txt" give "...", "a/", "b/", "x.i".
         int dirPosition = 1;

         // directories are listed first, then ".i" files
         while(this.entries.hasMoreElements()) {
            String name;
            if((name = (String)this.entries.nextElement()).endsWith("/")) {
               this.insert(dirPosition++, name, this.host.icons[2]);
            } else if(name.endsWith(".i")) {
               this.append(name, this.host.icons[7]);
            }
         }

         return;
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Only updates currentDir; callers call loadEntries afterwards to show the new directory.
    * Appending a listed directory name keeps the trailing slash, so "/e/" plus "dir/" gives
    * "/e/dir/".
    */
   private void changeDirectory(String name) {
      // At "/" every name other than "..." is a root from the listing, so it is only prefixed with
      // "/".
      if(this.currentDir.equals("/") && !name.equals("...")) {
         this.currentDir = "/" + name;
      } else {
         int slash;
         if(name.equals("...")) {
            // Searching from length - 2 skips the trailing slash: "/e/dir/sub/" becomes "/e/dir/",
            // and "/e/" becomes "/". At "/" the start is -1, so it stays "/".
            if((slash = this.currentDir.lastIndexOf('/', this.currentDir.length() - 2)) == -1) {
               this.currentDir = "/";
            } else {
               this.currentDir = this.currentDir.substring(0, slash + 1);
            }
         } else {
            this.currentDir = this.currentDir + name;
         }
      }
   }

   /**
    * Starting the listing on a new thread and joining it makes the caller wait until run has
    * finished; an interrupted join is ignored.
    */
   private void loadEntries() {
      Thread thread;
      (thread = new Thread(this)).start();

      try {
         thread.join();
      } catch (Exception e) {
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command.equals(this.selectCommand)) {
         // The "..." row ends with "..", so it takes the directory path and moves one level up.
         if(this.selectedName().endsWith("/") || this.selectedName().endsWith("..")) {
            this.changeDirectory(this.selectedName());
            this.loadEntries();
            return;
         }

         if(this.host.editor != null && this.selectedName().endsWith(".i")) {
            // The path is built before currentDir is reset, since the reset drops the directory
            // the file was chosen in.
            String path = this.currentDir + this.selectedName();
            this.currentDir = this.startDir;
            (new Thread(new FileLoader(this.host.editor, path))).start();
         }
      } else if(command.equals(this.exitCommand)) {
         // Exit restores the start directory and shows host.editor.browser on the editor's
         // display.
         this.currentDir = this.startDir;
         this.host.editor.display.setCurrent(this.host.editor.browser);
      } else if(command.equals(this.backCommand)) {
         this.changeDirectory("...");
         this.loadEntries();
      }

   }

   private String selectedName() {
      return this.getString(this.getSelectedIndex());
   }
}
