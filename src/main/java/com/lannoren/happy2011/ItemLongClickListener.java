/*
 * Handles a long press by storing the pressed item's id and title in store.selectedLwp and
 * selectedName, which later menu actions such as DeleteConfirmListener read.
 */
package com.lannoren.happy2011;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener
{
    private OSLWMyStore store;

    ItemLongClickListener(final OSLWMyStore _store)
    {
        store = _store;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // remember the pressed item; returning false lets the context menu open
        ThumbnailInfo item = (ThumbnailInfo) store.adapter.getItem(position);
        store.selectedLwp = item.getId();
        store.selectedName = item.getTitle();
        return false;
    }
}
