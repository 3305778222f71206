package com.lannoren.happy2011;

/*
 * Runnable used to dismiss the progress dialog of the application
 * selection activity, then either close it or display the results.
 */

/*package*/ final class DismissFinishRunnable implements Runnable
{
	private OSLWSelectActivity activity;
	
	/*package*/ DismissFinishRunnable(OSLWSelectActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() 
	{
		// progressDialog must be non-null here. cancelled chooses between closing and showing
		// results.
		this.activity.progressDialog.dismiss();
		if(this.activity.cancelled) // cancel
			this.activity.finish();
		else
			this.activity.displayResults();
	}
	
}
