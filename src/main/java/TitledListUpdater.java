/**
 * Retitles the owner's method list and refills it with each name plus its descriptor; while
 * filtered, the descriptor index comes from searchTask's match for that row.
 */
final class TitledListUpdater implements Runnable {

	TitledListUpdater(BrowserState browser) {
		owner = browser;
	}

	public final void run() {
		owner.methodList.setTitle(owner.classFile.title());
		owner.methodList.deleteAll();
		String names[] = owner.classFile.methodNames();
		for (int i = 0; i < names.length; i++)
			owner.methodList.append(
					(new StringBuffer()).append(names[i]).append(owner.classFile.methodDescriptor(owner.filtered ? owner.searchTask.getMatchIndex(i) : i)).toString(),
					owner.icons[5]);

	}

	private final BrowserState owner;
}
