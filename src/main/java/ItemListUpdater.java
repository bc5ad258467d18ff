final class ItemListUpdater implements Runnable {

	ItemListUpdater(BrowserState browser) {
		owner = browser;
	}

	public final void run() {
		owner.fieldList.deleteAll();
		String arr[] = owner.classFile.fieldNames();
		for (int i = 0; i < arr.length; i++)
			owner.fieldList.append((new StringBuffer()).append(arr[i]).append("(").append(owner.classFile.itemCount(i)).append(")").toString(), owner.icons[4]);

	}

	private final BrowserState owner;
}
