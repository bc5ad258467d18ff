final class TitledListUpdater implements Runnable {

	TitledListUpdater(BrowserState browser) {
		owner = browser;
	}

	public final void run() {
		owner.titledList.setTitle(owner.model.title());
		owner.titledList.deleteAll();
		String arr[] = owner.model.entryNames();
		for (int i = 0; i < arr.length; i++)
			owner.titledList.append(
					(new StringBuffer()).append(arr[i]).append(owner.model.entryInfo(owner.filtered ? owner.filterMap.sourceIndex(i) : i)).toString(),
					owner.icons[5]);

	}

	private final BrowserState owner;
}
