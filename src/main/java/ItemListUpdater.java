final class ItemListUpdater implements Runnable {

	ItemListUpdater(BrowserState browser) {
		owner = browser;
	}

	public final void run() {
		owner.itemList.deleteAll();
		String arr[] = owner.model.itemNames();
		for (int i = 0; i < arr.length; i++)
			owner.itemList.append((new StringBuffer()).append(arr[i]).append("(").append(owner.model.itemCount(i)).append(")").toString(), owner.icons[4]);

	}

	private final BrowserState owner;
}
