package com.lannoren.happy2011;

import android.content.DialogInterface;

/*
 * Click listener used to finish the registration activity.
 */

/*package*/ final class FinishClickListener2 implements DialogInterface.OnClickListener
{
	private RegisterResultRunnable activity;
	
	/*package*/ FinishClickListener2(RegisterResultRunnable activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// Finishes the registration activity whichever dialog button was pressed.
		this.activity.register.finish();		
	}
}
