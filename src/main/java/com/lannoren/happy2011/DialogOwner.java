/*
 * Handler that builds and shows an alert dialog from the data Bundle of a message. Only type 1003
 * is acted on, and any other type is ignored. The bundle supplies the text, optional ok and cancel
 * labels, and the action each button passes to its listener. A button is added only when its label
 * is non-null.
 */
package com.lannoren.happy2011;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

final class DialogOwner extends Handler
{
	private OSLWTabs tabs;
	
	DialogOwner(final OSLWTabs _tabs)
	{
		tabs = _tabs;
	}
	
	@Override
	public final void handleMessage(Message msg)
	  {
		int type = msg.getData().getInt("type");
		  switch (type)
		  {
		  case (1003):
			  {
				String message = msg.getData().getString("txt");
				String okMessage = msg.getData().getString("ok");
				String cancelMessage = msg.getData().getString("cancel");
				String okUrl = msg.getData().getString("oaction");
				String cancelUrl = msg.getData().getString("caction");
				
				// Because the dialog is not cancelable, the back key does not close it.
				AlertDialog.Builder builder = new AlertDialog.Builder (OSLWTabs.getInstance()).setCancelable(false);
				if (okMessage != null)
					builder.setPositiveButton(okMessage, new OpenLinkClickListener(this, okUrl));
				if (cancelMessage != null)
					builder.setNegativeButton(cancelMessage, new OpenUrlClickListener(this, cancelUrl));
					
				AlertDialog dlg = builder.create();
				// The ownskin string is the title unless the message carries its own title.
				String title = tabs.getString(R.string.ownskin);
				// a message of the form "*title*text" carries its own title
				if (message.startsWith("*")) {
					// Example: "*News*Hello" gives the title News and the message Hello, while
					// "**Hello" finds pos 1 and keeps the whole text with the default title.
					int pos = message.indexOf('*', 1);
					if (pos > 1) {
						title = message.substring(1, pos);
						message = message.substring(pos+1);
					}
				}
				dlg.setMessage(message);
				dlg.setTitle(title);
				dlg.setIcon(R.drawable.icon);
				dlg.show();
			  }
			  break;
		  }
	  }	
}
