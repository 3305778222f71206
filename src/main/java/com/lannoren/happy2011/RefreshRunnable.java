package com.lannoren.happy2011;

/*
 * Runnable that refreshes the store's list adapters
 * and notifies them of the change.
 */

/*package*/ final class RefreshRunnable implements Runnable
{
	private OSLWPubStore store;
	/**
	 * Always true here: adapters refresh and are then told their data changed.
	 */
	private final boolean notify;

	/*package*/ RefreshRunnable(OSLWPubStore store)
	{
		this.store 	= store;
		this.notify = true;
	}

	@Override
	public final void run() 
	{
		// Either adapter may be null. Each one is handled independently.
		if (this.store.builtinAdapter != null) 
		{
			this.store.builtinAdapter.refresh(notify);
			if (notify) 
				this.store.builtinAdapter.notifyDataSetChanged();
		}
		
		if (this.store.downloadedAdapter != null)
		{
			this.store.downloadedAdapter.refresh(notify);
			if (notify) 
				this.store.downloadedAdapter.notifyDataSetChanged();
		}
		
		// Only a hint; the runtime may ignore it.
		System.gc(); // attempt a cleanup
	}
}
