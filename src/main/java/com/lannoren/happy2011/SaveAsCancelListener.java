package com.lannoren.happy2011;

import android.content.DialogInterface;

final class SaveAsCancelListener implements DialogInterface.OnClickListener
{
    private OSLWMyStore store;

    SaveAsCancelListener(final OSLWMyStore _store)
    {
        store = _store;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int whichButton)
    {
        dialog.dismiss();
    }
}
