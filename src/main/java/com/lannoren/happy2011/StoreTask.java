package com.lannoren.happy2011;

/*
 * Runs a request of the online store: the login, a list page
 * and a publish on a background thread, the publish result on the UI thread.
 */

/*package*/ final class StoreTask implements Runnable
{
	static final int LOGIN = 0;
	static final int LIST = 1;
	static final int PUBLISH = 2;
	static final int PUBLISHED = 3;

	private OSLWPubStore store;
	private final int task;

	/*package*/ StoreTask(OSLWPubStore store, int task)
	{
		this.store = store;
		this.task = task;
	}

	@Override
	public final void run()
	{
		switch (task)
		{
		case LOGIN:
			this.store.checkLogin();
			break;
		case LIST:
			this.store.fetchList();
			break;
		case PUBLISH:
			this.store.sendPublish();
			break;
		default:
			this.store.published();
		}
	}
}
