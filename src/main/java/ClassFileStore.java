/*
 * Wraps one input, an optional second input and one output for copying entries into a new archive,
 * in one of two modes fixed at construction. Entry-list mode reads with ZipArchive and writes with
 * Huffman; sequential mode reads with FileSource and writes with FileSink. Callers open the sides
 * they need with openInput, openTemp and openOutput, run the copy, merge, rename, export or lookup
 * methods, then release everything with the close methods. The loops poll
 * FileBrowserCanvas.cancelled and write progress text into FileBrowserCanvas.message, which must
 * already exist when they run.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * 该类负责封装对文件或压缩文件的操作
 * 
 */
public class ClassFileStore {
                                             
	private boolean useArchive;         // 为真时使用 ZipArchive/Huffman，否则使用 FileSource/FileSink
    private ZipArchive archiveIn;       // 输入

    private FileSource streamIn;        // 输入
    private ZipArchive archiveTemp;     // 临时输入

    private FileSource streamTemp;      // 临时输入
    /**
     * Package-visible, unlike the other handles, so code outside this class can reach the
     * sequential output directly.
     */
    FileSink streamOut;                 // 输出
    private Huffman archiveOut;         // 输出

    /**
     * 压缩包处理构造器，可设置压缩包处理标志位
     * 
     * @param compressionMode 为真则表示处理的压缩包
     */
    public ClassFileStore(boolean compressionMode) {
        // Every method branches on this flag and touches only the field pair of its mode; the
        // fields of the other mode stay null.
        useArchive = compressionMode;
    }

    /**
     * 打开输入
     * 
     * @param path 文件系统中的路径
     */
    public final void openInput(String path)
        throws IOException 
    {
        if (useArchive) {
            archiveIn = new ZipArchive("file://" + path);
            return ;
        }
        
        streamIn = new FileSource("file://" + path);
    }

    /**
     * 打开临时输入
     * 
     * @param path 输入文件或者压缩包路径
     */
    public final void openTemp(String path)
        throws IOException 
    {
        if (useArchive) {
            archiveTemp = new ZipArchive("file://" + path);
        } else {
            streamTemp = new FileSource("file://" + path);
        }
    }

    /**
     * 打开输出
     * 
     * @param s 输出路径
     */
    public final void openOutput(String s)
        throws IOException 
    {
        if (useArchive) {
            archiveOut = new Huffman("file://" + s);
            return ;
        }
        
        streamOut = new FileSink("file://" + s);
        streamOut.setMethod(8);
        streamOut.setLevel(9);
    }

    /**
     * 将数据实体写入到输出当中
     * 
     * @param name 条目名称
     * @param data 文件数据
     */
    public final void writeEntry(String name, byte[] data) {
    	if (useArchive) {
            // In entry-list mode each write is a complete entry: open it, write the bytes, close
            // it.
            archiveOut.putNextEntry(name);
            archiveOut.write(data);
            archiveOut.closeEntry();
            return;
        }
    	
        streamOut.putNextEntry(name);
        streamOut.write(data);
    }

    /**
     * 复制输入中的条目，跳过与过滤器匹配的条目
     * 
     * @param filter 过滤器对象
     */
    public final void copyEntries(NameFilter filter) {
        
        if (useArchive) {
        	Vector vector;
        	int size;
            // When getEntries returns null, nothing is copied and the method returns normally.
            if ((vector = archiveIn.getEntries()) != null) {
                size = vector.size();
                
                // 第一个元素为压缩包本身时跳过
                int i = 0;
                if (vector.elementAt(0) == archiveIn)
                    i++;
                for (; i < size; i++) {
                	
                	// 检查中止标志
                    if (FileBrowserCanvas.cancelled)
                        return;
                    FileEntry fileEntry = (FileEntry) vector.elementAt(i);
                    
                    // 文件显示与拷贝
                    if(!filter.matches(fileEntry.name)) {
	                    // Only entries the filter rejects are shown and copied; entries that match
	                    // are left out of the output.
	                    FileBrowserCanvas.message.setText(Settings.stringTable[146] + "\n" + fileEntry.name + "\n" + Settings.stringTable[68]);
	                    MT.canvas.repaint();
	                    archiveOut.copyEntry(fileEntry, archiveIn);
                    }
                }
            }
            return;
        }
        
        FileEntry zipEntryIn;
        // Sequential mode reads entries in stored order; on cancel the method returns with every
        // stream still open, so closing stays with the caller.
        while ((zipEntryIn = streamIn.nextEntry()) != null) {
            if (FileBrowserCanvas.cancelled)
                return;
            
            if(!filter.matches(zipEntryIn.name)) {
	            streamOut.copyEntry(zipEntryIn, streamIn);
	            FileBrowserCanvas.message.setText(Settings.stringTable[146] + "\n" + zipEntryIn.name + "\n" + Settings.stringTable[68]);
	            MT.canvas.repaint();
            }
        }
    }

    /**
     * 将临时输入中选定的条目更换前缀后写入输出
     * 
     * @param names 文件名称
     * @param sp1 原前缀
     * @param sp2 新前缀
     */
    public final void mergeEntries(String names[], String sp1, String sp2) {
        if (useArchive) {
            Vector vector;
            if ((vector = archiveTemp.getEntries()) == null)
                return;
            
            int size = vector.size();
            
            // 第一个元素为压缩包本身时跳过
            int i = 0;
            if (vector.elementAt(0) == archiveTemp)
                i++;
            
            // Only temp entries whose name equals sp1 plus one of the names are copied, each
            // renamed to sp2 plus that name; other temp entries are dropped. Example: sp1 "", sp2
            // "lib/" and names {"A.class"} turn entry "A.class" into "lib/A.class".
            for (; i < size; i++) {
                FileEntry fileEntry = (FileEntry) vector.elementAt(i);
                // j advances only on a mismatch; the first match copies the entry and breaks, so
                // each entry is copied at most once even when names repeat.
                for (int j = 0; j < names.length;) {
                    if (FileBrowserCanvas.cancelled)
                        return;
                    
                    // 仅处理 names 数组中所指定的文件
                    if (!fileEntry.name.equals(sp1 + names[j])) {
                        j++;
                        continue;
                    }
                    
                    fileEntry.setName(sp2 + names[j]);
                    FileBrowserCanvas.message.setText(Settings.stringTable[147] + "\n" + names[j] + "\n" + Settings.stringTable[68]);
                    MT.canvas.repaint();
                    archiveOut.copyEntry(fileEntry, archiveTemp);
                    break;
                }

            }

            return;
        }
        
        FileEntry zipEntryIn;
        while ((zipEntryIn = streamTemp.nextEntry()) != null) {
            for (int i = 0; i < names.length; i++) {
                // The cancel flag is tested before each name comparison, not once per entry.
                if (FileBrowserCanvas.cancelled)
                    return;
                if (!zipEntryIn.name.equals(sp1 + names[i]))
                    continue;
                zipEntryIn.setName(sp2 + names[i]);              
                FileBrowserCanvas.message.setText(Settings.stringTable[146] + "\n" + names[i] + "\n" + Settings.stringTable[68]);
                MT.canvas.repaint();
                streamOut.copyEntry(zipEntryIn, streamTemp);
                break;
            }
        }
    }

    /**
     * 将输入中选定的条目导出为另一面板目录下的文件
     * 
     * @param names 输出文件名称
     */
    public final void exportEntries(String names[]) {
        // Files go to the other panel's directory, while entry names are looked up under the
        // active panel's path inside the archive. Example: archivePath "com/x/" and name "A.class"
        // match entry "com/x/A.class" and write destDir + "A.class".
        String destDir = FileBrowserCanvas.inactivePanel().path;
        String srcDir = FileBrowserCanvas.activePanel().archivePath;
        
        if (useArchive) {
            Vector vector;
            if ((vector = archiveIn.getEntries()) == null)
                return;

            int size = vector.size();
            int j = 0;
            if (vector.elementAt(0) == archiveIn)
                j++;
        
            for (; j < size; j++) {
                FileEntry fileEntry = (FileEntry) vector.elementAt(j);
                for (int k = 0; k < names.length; ) {
                    // 检查中止标志
                	if (FileBrowserCanvas.cancelled)
                        return;
                	
                    if (fileEntry.name.equals(srcDir + names[k])) {
                        FileBrowserCanvas.message.setText(Settings.stringTable[148] + "\n" + names[k] + "\n" + Settings.stringTable[68]);
                        MT.canvas.repaint();
                        // writeFileBytes deletes any existing file of that name first, so an
                        // export replaces it.
                        FileUtil.writeFileBytes(destDir + names[k], archiveIn.extractEntry(fileEntry));
                        break;
                    }
                    k++;
                }
            }
            return;
        }
        
        FileEntry zipEntryIn;
        while ((zipEntryIn = streamIn.nextEntry()) != null) 
        	for (int i = 0; i < names.length; ) {
                if (FileBrowserCanvas.cancelled)
                    return;
            	
            	if (zipEntryIn.name.equals(srcDir + names[i])) {
                    FileBrowserCanvas.message.setText(Settings.stringTable[148] + "\n" + names[i] + "\n" + Settings.stringTable[68]);
                    MT.canvas.repaint();
                    
                    // 将条目数据写入目标文件
                    FileUtil.writeFileBytes(destDir + names[i], streamIn.readEntry());
                    break;
                }
                i++;
            }
        
    }

    /**
     * 读取指定名称的条目数据
     * 
     * @param s 条目名称，不区分大小写
     * @return 条目数据，未找到时为 null
     */
    public final byte[] readEntry(String s) {
        // Reads through the sequential input whatever the mode, so it needs openInput on a store
        // built in sequential mode. It returns null both when no entry matches and when cancelled.
        FileEntry zipEntryIn;
        
        // 检索条件转化为小写
        String s1 = s.toLowerCase();
        while ((zipEntryIn = streamIn.nextEntry()) != null) {
            if (FileBrowserCanvas.cancelled)
                return null;
            // 文件名统一转化为小写，使搜索不区分大小写
            if (zipEntryIn.name.toLowerCase().equals(s1))
                return streamIn.readEntry();
        }
        
        return null;
    }

    /**
     * 描述某一个条目的大小信息
     * @param s 条目名称，不区分大小写
     * @return 原大小与压缩后大小的描述，未找到时为 null
     */
    public final String describeEntry(String s) {
        FileEntry zipEntryIn;
        
        // Matches the same way as readEntry; a hit returns the two sizes on separate lines with a
        // label line between them.
        String s1 = s.toLowerCase();
        while ((zipEntryIn = streamIn.nextEntry()) != null) {
            if (FileBrowserCanvas.cancelled)
                return null;

            if (zipEntryIn.name.toLowerCase().equals(s1))
                return formatSize(zipEntryIn.size) + "\n" + Settings.stringTable[149] + "\n" + 
                        formatSize(zipEntryIn.compressedSize);
        }
        return null;
    }

    /**
     * 格式化大小
     * 
     * @param i 文件大小
     * @return 文件大小字符串
     */
    private static String formatSize(int i) {
        // Example: 512 gives "512B"; 2048 gives formatBytes "2.0KB" plus "(2048)"; 1024 gives
        // "1024B(1024)" because formatBytes keeps bytes up to and including 1024.
        if (i < 1024) 
            return String.valueOf(i) + "B";
        else
            return FileUtil.formatBytes(i) + "(" + i + ")";
    }

    /**
     * 关闭输出并置空
     */
    public final void closeOutput() {
        // Clearing the handle after closing makes a second call do nothing.
        if (useArchive) {
            if (archiveOut != null) {
                archiveOut.close();
                archiveOut = null;
            }
        } else if (streamOut != null) {
            streamOut.close();
            streamOut = null;
        }
    }

    /**
     * 关闭输入并置空
     */
    public final void closeInput()
        throws IOException 
    {
        if (useArchive) {
            if (archiveIn != null) {
                archiveIn.release();
                archiveIn = null;
            }
        } else if (streamIn != null) {
            streamIn.close();
            streamIn = null;
        }
    }

    /**
     * 关闭临时输入并置空
     */
    public final void closeTemp() 
        throws IOException 
    {
        if (useArchive) {
            if (archiveTemp != null) {
                archiveTemp.release();
                archiveTemp = null;
            }
        } else if (streamTemp != null) {
            streamTemp.close();
            streamTemp = null;
        }
    }

    /**
     * 替换路径名称，并将全部条目写入输出
     * 
     * @param s 需要替换的路径名称
     * @param s1 目标路径名称
     */
    public final void renamePath(String s, String s1) {
    	// 以 "/" 结尾时按目录前缀替换
        boolean flag = s.endsWith("/");
        
        // A name ending in "/" renames a directory prefix; any other name renames only the exact
        // entry. Example: s "lib/" and s1 "pkg/" turn "lib/a.class" into "pkg/a.class". Every
        // entry is copied to the output, renamed or not.
        if (useArchive) {
            Vector vector;
        	if ((vector = archiveIn.getEntries()) != null) {
                int size = vector.size();
                int i = 0;
                if (vector.elementAt(0) == archiveIn)
                    i++;
                while (i < size) {
                    if (FileBrowserCanvas.cancelled)
                        return;
                    FileEntry fileEntry = (FileEntry) vector.elementAt(i);
                    if (flag) {
                        if (fileEntry.name.startsWith(s))
                            fileEntry.setName(s1 + fileEntry.name.substring(s.length(), fileEntry.name.length()));
                    } else if (fileEntry.name.equals(s))
                        fileEntry.setName(s1);
                    FileBrowserCanvas.message.setText(Settings.stringTable[146] + "\n" + fileEntry.name + "\n" + Settings.stringTable[68]);
                    MT.canvas.repaint();
                    archiveOut.copyEntry(fileEntry, archiveIn);
                    i++;
                }
            }
            return;
        }
        
        FileEntry zipEntryIn;
        while ((zipEntryIn = streamIn.nextEntry()) != null) {
            if (FileBrowserCanvas.cancelled)
                return;
            if (flag) {
                if (zipEntryIn.name.startsWith(s))
                    zipEntryIn.setName(s1 + zipEntryIn.name.substring(s.length(), zipEntryIn.name.length()));
            } else if (zipEntryIn.name.equals(s))
                zipEntryIn.setName(s1);

            FileBrowserCanvas.message.setText(Settings.stringTable[146] + "\n" + zipEntryIn.name + "\n" + Settings.stringTable[68]);
            MT.canvas.repaint();
            streamOut.copyEntry(zipEntryIn, streamIn);
        }
    }

    /**
     * Builds a sequential-mode store, since useArchive keeps its default of false.
     */
    public ClassFileStore() {
    }

    /**
     * The number keys 0 to 9 give 0 to 9, star gives 14 and pound gives 15. The listed negative
     * and small positive codes give 10 to 20 as tabled, some of them sharing a result. Any other
     * code gives -1.
     */
    public static int mapCode(int keyCode) {
        switch (keyCode) {
        case -1: 
        case 1: 
            return 10;

        default:
            return -1;

        case -10: 
            return 16;

        case -8: 
            return 20;

        case -7: 
            return 18;

        case -6: 
            return 17;

        case -5: 
            return 19;

        case -4:
        case 5: 
            return 13;

        case -3:
        case 2:
            return 12;

        case -2:
        case 6:
            return 11;

        case 8:
            return 19;

        case Canvas.KEY_POUND: 
            return 15;

        case Canvas.KEY_STAR: 
            return 14;

        case Canvas.KEY_NUM0: 
            return 0;

        case Canvas.KEY_NUM1: 
            return 1;

        case Canvas.KEY_NUM2: 
            return 2;

        case Canvas.KEY_NUM3: 
            return 3;

        case Canvas.KEY_NUM4: 
            return 4;

        case Canvas.KEY_NUM5: 
            return 5;

        case Canvas.KEY_NUM6: 
            return 6;

        case Canvas.KEY_NUM7: 
            return 7;

        case Canvas.KEY_NUM8: 
            return 8;

        case Canvas.KEY_NUM9: 
            return 9;
        }
    }
}
