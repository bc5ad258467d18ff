/*
 * Renames the panel's selected files on a worker thread by expanding a name template for each
 * file. It first forces a repaint and sets the canvas dialog state. Each new name is built from
 * the pattern field, checked for a clash in the panel directory, and renamed through FileUtil;
 * clashes are collected into a list shown at the end. The loop stops early when
 * FileBrowserCanvas.cancelled is set, and an IOException ends the whole run with an error panel.
 */
import java.io.IOException;

/**
 * 该类负责按模板批量重命名文件的后台执行
 */
final class BulkCopyTask implements Runnable {
    /**
     * Supplies the selected names, the pattern field, the panel path and the reload that run uses.
     */
    private final TransferContext transfer;        // 持有外部 TransferContext 的引用

    BulkCopyTask(TransferContext transfer) {
        this.transfer = transfer;
    }

    public final void run() {
        // 准备列出因目标已存在而跳过的文件的提示字符串
        StringBuffer skipped = new StringBuffer(Settings.stringTable[117]);
        // Counted separately because the buffer already holds a header, so its length cannot tell
        // whether any file was skipped.
        int skippedCount = 0;

        MT.canvas.repaint();      // 重绘界面
        // serviceRepaints blocks until the pending repaint is drawn, so the screen is current
        // before the short sleep and the state change.
        MT.canvas.serviceRepaints();
        
        // 线程休眠，供重绘操作完成
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
            ;
        }
        
        FileBrowserCanvas.dialogState = 2;        // 设置对话框状态
        // Cleared here because the loop tests this flag before each file, which lets another
        // thread stop the batch between files.
        FileBrowserCanvas.cancelled = false;       // 清除中止标志
        
        // 获取待操作的文件列表并设置状态提示对话框
        String names[] = transfer.panel.selectedNames();
        FileBrowserCanvas.message = new TextPanel("");
        
        // 文件重命名主循环
        for (int j = 0; j < names.length && !FileBrowserCanvas.cancelled; j++) {
        	
        	// 按模板生成新文件名：[Q] 为不含扩展名的文件名，[H] 为扩展名
            String pattern = transfer.patternField.getString();
            String src = names[j];     			// 源文件名
            
            // Example: pattern "[Q]_old.[H]" with "photo.jpg" gives "photo_old.[H]" here and
            // "photo_old.jpg" on the next line; a name with no dot, like "readme", gives base
            // "readme" and an empty extension.
            String withBase = ClassFilePatcher.replaceAll("[Q]", src.lastIndexOf('.') != -1 ? src
                        .substring(0, src.lastIndexOf('.')) : src, pattern);
            String newName = ClassFilePatcher.replaceAll("[H]", src.lastIndexOf('.') != -1 ? src
                        .substring(src.lastIndexOf('.') + 1, src.length()) : "", withBase);
            
            // 如果这是一个目录或者新文件名与源文件名仅大小写不同，则跳过该文件
            boolean equal = newName.toLowerCase().equals(names[j].toLowerCase());
            // The case-insensitive test also skips a change of letter case alone, for example
            // "A.txt" to "a.txt".
            if (names[j].endsWith("/") || equal)
                continue;
            
            // 设置状态提示框并重绘
            FileBrowserCanvas.message.setText(Settings.stringTable[118] + "\n" + names[j] + "\n" + Settings.stringTable[68]);
            MT.canvas.repaint();
            
            // 执行实际的重命名操作
            try {
            	// 检查目标文件是否存在
            	if (FileUtil.fileExists(transfer.panel.path + newName)) {
                    // An existing target is never overwritten; the source name is listed instead.
                    skipped = skipped.append("\n").append(names[j]);
                    skippedCount++;
                } else {
                    // 不存在则执行文件重命名
                	FileUtil.renameFile(transfer.panel.path + names[j], newName);
                }
            } catch (IOException e) {     // 中途异常处理方案
                // The progress panel is cleared and painted away before the error panel replaces
                // it; files after the failing one are left untouched.
                FileBrowserCanvas.message = null;

                MT.canvas.repaint();
                MT.canvas.serviceRepaints();
                FileBrowserCanvas.message = new TextPanel(Settings.stringTable[116] + "\n" + names[j] + "\n"
                        + e.toString(), true);
                FileBrowserCanvas.dialogState = 0;
                transfer.panel.reload();

                MT.canvas.repaint();
                return;
            }
        }

        FileBrowserCanvas.message = null;        // 清除消息框
        
        // The list is reloaded even after a cancel, so it shows the renames done up to that point.
        transfer.panel.reload();        	// 重新加载文件列表并重绘
        MT.canvas.repaint();
        MT.canvas.serviceRepaints();
        
        // 如果有文件因目标已存在而未被处理,则在对话框中显示清单信息
        if (skippedCount > 0) {
            FileBrowserCanvas.message = new TextPanel(skipped.toString());        // 用于显示清单信息
            FileBrowserCanvas.dialogState = 0;
            MT.canvas.repaint();       
        }
    }
}
