/**
 * 在后台线程中搜索类文件的方法
 * 将格式化内容中包含匹配字符串的方法全部罗列展示
 * 
 */
public final class SearchTask implements Runnable {
    private BrowserState owner;         // 类文件管理器的引用
    private String filter;              // 匹配的字符串，全部转化为小写

    /**
     * The leading -1 lets getMatchIndex(-1) return -1; getMatchIndex(0) gives the first match.
     */
    private int[] matchIndexes = {      // 匹配的方法索引，首元素为 -1
        -1
    };

    /**
     * 创建搜索任务并立即在新线程中启动
     * 
     * @param browserState 类文件管理器
     * @param string 匹配的字符串
     */
    public SearchTask(BrowserState browserState, String string) {
        owner = browserState;
        filter = string.toLowerCase();

        // Both fields are set before start, so the new thread sees them.
        new Thread(this).start();
    }

    /**
     * 获取第 index 个匹配结果的方法索引
     * 
     * @param index 匹配结果序号，-1 对应首元素
     * @return 方法索引
     */
    public final int getMatchIndex(int index) {
        return matchIndexes[index + 1];
    }

    /**
     * 逐个方法查找匹配的字符串
     */
	public final void run() {
        // 获取方法名称列表
        String names[] = owner.classFile.methodNames();
        RecordFormatter formatter = new RecordFormatter(owner.classFile);
        for (int i = 0; i < names.length; i++) {
        	int code[];
        	// 为了提示用户当前正在搜索第几个记录项，将名称显示到界面顶部
            owner.methodList.setTitle(names[i]);
            
            // 没有代码的方法跳过
            if ((code = owner.classFile.methodCode(i)) != null) {
            	
            	// 格式化后进行对比
                // Both sides are lower-cased, so matching ignores case.
                if (formatter.format(code).toLowerCase().indexOf(filter) != -1) {
                	
                	// 将匹配的索引追加到 matchIndexes 末尾
                	int old[] = matchIndexes;
                	int length = matchIndexes.length;
                	
                	// The array grows by one per match and copies the old contents each time.
                	matchIndexes = new int[length + 1];
                	System.arraycopy(old, 0, matchIndexes, 0, length);
                	// The appended row shows the method name followed by this method's descriptor.
                	matchIndexes[length] = i;      // 保存结果
                
                	// 添加结果到列表
                	owner.methodList.append(names[i] + 
                			owner.classFile.methodDescriptor(matchIndexes[matchIndexes.length - 1]), owner.icons[5]);
                }
            }
        }

        // 将标题设为搜索字符串
        owner.methodList.setTitle(filter);
    }

}
