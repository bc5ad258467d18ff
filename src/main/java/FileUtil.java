import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileUtil {

    private StringList entries;
    /**
     * Captured once, so entries added to the list after construction are not searched.
     */
    private int entryCount;
    
    public FileUtil(StringList list) {
        entries = list;
        entryCount = list.items.size();
    }
        
    /**
     * Returns the level directly below prefix: each entry starting with prefix loses it, and
     * buildListing folds the rest into folders and files. Example: prefix "com/" over
     * "com/a/B.class", "com/a/C.class" and "com/D.class" gives "...", the folder "a/" once and the
     * file "D.class".
     */
    public final String[] completions(String prefix) {
    	
    	// 前缀为空时列出全部条目
    	if (prefix.length() == 0)
            return buildListing(entries).toArray();
    
    	StringList list;
        list = new StringList();
        
        int prefixLen = prefix.length();
        for (int i = 0; i < entryCount; i++) {
            String valueAt;
            
            if (!(valueAt = entries.get(i)).startsWith(prefix))
                continue;
            
            // 去掉前缀后加入列表
            list.add(valueAt.substring(prefixLen, valueAt.length()));
        }
        
        return buildListing(list).toArray();
    }

    /**
     * The listing always starts with the "..." folder; an entry equal to the prefix becomes empty
     * and is not added.
     */
    private ListBuilder buildListing(StringList stringlist) {
        ListBuilder liststring;

        (liststring = new ListBuilder()).addFolder("...");
        
        // 已加入的目录名，以 "*" 分隔
        String str = "*";
        
        // 构建有意义的文件列表
        for (int i = 0, j = stringlist.items.size(); i < j; i++) {

            String curStr;
            // 获取当前的字符串
            curStr = stringlist.get(i);

            // curStr 中不包含有"/"符号标志，如果是这样就添加
            if (curStr.indexOf("/") < 0) {
                if (curStr.length() > 0)
                    liststring.addFile(curStr);
        		continue;
        	}
        
        	// 取第一级目录名，每个目录只加入一次
        	curStr = curStr.substring(0, curStr.indexOf("/") + 1);
            if(str.indexOf( "*" + curStr + "*") < 0) {
                liststring.addFolder(curStr);
                str += curStr + "*";
            }
            
        }

        return liststring;
    }
    
    public FileUtil() {
    }

    public static FileConnection openFile(String file) throws IOException {
    	return (FileConnection)Connector.open("file://" + file);
    }

    public static FileConnection openFileForWrite(String file) throws IOException {
    	return (FileConnection)Connector.open("file://" + file, Connector.READ_WRITE, true);
    }
    
    public static boolean fileExists(String path) throws IOException {
    	// Opens and closes a connection just to read exists.
    	FileConnection fc = openFile(path);
		boolean b = fc.exists();
		fc.close();
		return b;
	}

    public static byte[] readFileBytes(String path) throws IOException {
    	FileConnection fc = null;
    	DataInputStream is = null;
    	try {
	    	fc = openFile(path);
	    	is = fc.openDataInputStream();
	    	
	    	// The file size is cast to int, and the whole file is read into one array.
	    	byte[] file = new byte[(int)fc.fileSize()];
			is.readFully(file);
			is.close();
	    	fc.close();
	    	return file;
    	} catch (Throwable thrown) {
    		// A failed read closes what it opened before the error goes on.
    		try {
    			if (is != null) is.close();
    			if (fc != null) fc.close();
    		} catch (IOException e) {
    		}
    		// Both handles are closed before the original throwable is rethrown unchanged; a
    		// failure while closing is ignored.
    		throw sneakyThrow(thrown);
    	}
    }

    public static void writeFileBytes(String path, byte[] bytes) {
    	try {
	    	FileConnection fc = openFileForWrite(path);
	    	// Any existing file is deleted and created anew, so its old content is replaced
	    	// entirely.
	    	if (fc.exists()) {
	    		fc.delete();
	    	}
	    	
			fc.create();
	    	
	    	DataOutputStream os = fc.openDataOutputStream();
			os.write(bytes);
			os.close();
	    	fc.close();
    	} catch (Throwable thrown) {
    		throw sneakyThrow(thrown);
    	}
    }
    
    public static void renameFile(String path, String newPath) throws IOException {
    	FileConnection fc = openFile(path);
    	if (fc.exists()) {
			// Does nothing when the source is missing; the second argument goes to
			// FileConnection.rename as the new name, and callers pass a bare name.
			fc.rename(newPath);
    	}
    	fc.close();
    }
    
    public static void makeDirectory(String path) throws IOException {
    	try {
	    	FileConnection fc = openFile(path);
	    	if (!fc.exists()) {
				fc.mkdir();
	    	} else {
	    		// An existing directory is accepted without change; an existing plain file raises
	    		// an IOException.
	    		if (!fc.isDirectory()) {
	    			fc.close();
					throw new IOException("It is a file:" + path);
	    		}
	    	}
	    	fc.close();
    	} catch (Throwable thrown) {
    		throw sneakyThrow(thrown);
    	}
    }

    public static void deleteFile(String path) throws IOException
    {
    	FileConnection fc = openFileForWrite(path);
    	if (fc.exists()) {
			fc.delete();
    	}
    	fc.close();
    }

    public static String formatBytes(long byteSize)
    {
    	// The limits are inclusive and the one decimal digit is truncated, not rounded. Example:
    	// 1024 gives "1024B"; 1945 gives 1 and 921*10/1024 = 8, so "1.8KB".
    	if (byteSize <= 1024) {
    		return new StringBuffer().append("").append(byteSize).append("B").toString();
    	} else if (byteSize <= 1024 * 1024) {
    		int k = (int)(byteSize / 1024);
    		int point = (int)(byteSize % 1024 * 10 / 1024);
    		return new StringBuffer().append("").append(k).append(".").append(point).append("KB").toString();
    	} else if (byteSize <= 1024 * 1024 * 1024) {
    		int m = (int)(byteSize / (1024 * 1024));
    		int point = (int)(byteSize % (1024 * 1024) * 10 / (1024 * 1024));
    		return new StringBuffer().append("").append(m).append(".").append(point).append("MB").toString();
    	}
    	
    	int g = (int)(byteSize / (1024 * 1024 * 1024));
    	int point = (int)(byteSize % (1024 * 1024 * 1024) * 10 / (1024 * 1024 * 1024));
    	return new StringBuffer().append("").append(g).append(".").append(point).append("GB").toString();
    }

    public static String fileName(String path) {

        int last = -1;
        // Searching from length-2 skips a trailing slash, so "a/b/c/" gives "c/" and "a/b.txt"
        // gives "b.txt"; a path with no other slash comes back unchanged.
        if ((last = path.lastIndexOf('/', path.length()-2)) != -1)
            path = path.substring(last+1, path.length());
    	
    	return path;
    }

    public static String parentPath(String path) {
        // A path ending in "/" is returned as it is; "a/b.txt" gives "a/" and "b.txt" gives "".
        if (path.endsWith("/")) {
        
        } else if ((path.lastIndexOf('/')) != -1) {
            path = path.substring(0, path.lastIndexOf('/') + 1);
        } else {
            path = "";
        }	
    	return path;
    }

    public static String extension(String path) 
    {
    	String fn;
    	int index;
    	// Example: a directory gives "/", "x.tar.gz" gives ".gz", "read_me" gives "_me", and a
    	// name with neither gives ".".
    	if (path.endsWith("/")) {
    		path = "/";
    	} else if ((index = (fn = fileName(path)).lastIndexOf('.')) != -1) {
    		path = fn.substring(index, fn.length());
    	} else if ((index = fn.lastIndexOf('_')) != -1) {
    		path = fn.substring(index, fn.length());
    	} else {
    		path = ".";
    	}
    	
    	return path;
    }

    // 不声明受检异常而将其原样抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave without a throws clause, and the
        // return type lets callers write "throw sneakyThrow(t)" to end a catch block.
        throw (T) thrown;
    }
}
