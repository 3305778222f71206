/*
 * Dialog button handler for the store screen: it performs a click on the store's register button,
 * then starts the OSLWRegister activity from the store.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;
import android.content.Intent;

final class AppContext implements DialogInterface.OnClickListener
{
	private OSLWPubStore store;
	
	AppContext (final OSLWPubStore _store)
	{
		store = _store;
	}
	
	@Override
	public final void onClick (final DialogInterface dialog, final int whichButton) 
	{
		store.registerButton.performClick();
		Intent register = new Intent(store, OSLWRegister.class);
		store.startActivity(register);
	}
}
