/**
 * Refills the owner's field list, one row per fieldNames() entry, labelled with that index's
 * itemCount in parentheses and the same icon.
 */
final class ItemListUpdater implements Runnable {

	ItemListUpdater(BrowserState browser) {
		owner = browser;
	}

	public final void run() {
		owner.fieldList.deleteAll();
		String names[] = owner.classFile.fieldNames();
		for (int i = 0; i < names.length; i++)
			owner.fieldList.append((new StringBuffer()).append(names[i]).append("(").append(owner.classFile.itemCount(i)).append(")").toString(), owner.icons[4]);

	}

	private final BrowserState owner;
}
