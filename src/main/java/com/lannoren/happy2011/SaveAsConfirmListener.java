/*
 * Handles confirmation of the save-as dialog by running OSLWMyStore.saveAs on the store screen and
 * showing the savefail toast when it returns false; which button was pressed is not checked.
 */
package com.lannoren.happy2011;

import android.content.DialogInterface;
import android.widget.Toast;

final class SaveAsConfirmListener implements DialogInterface.OnClickListener
{
    private OSLWMyStore store;

    SaveAsConfirmListener(final OSLWMyStore _store)
    {
        store = _store;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton)
    {
        if (!OSLWMyStore.saveAs(store))
            Toast.makeText(store, R.string.savefail, Toast.LENGTH_LONG).show();
    }
}
