/*
 * Runnable that calls notifyDataSetChanged on the holder's adapter so that its list rebinds its
 * rows.
 */
package com.lannoren.happy2011;

final class ListRefreshRunnable implements Runnable
{
	private ListHolder holder;
	
	ListRefreshRunnable (final ListHolder _holder)
	{
		holder = _holder;
	}
	
	@Override
	public final void run() 
	{
		holder.adapter.notifyDataSetChanged();
	}
	
}
