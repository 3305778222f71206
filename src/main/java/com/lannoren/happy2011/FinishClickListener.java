package com.lannoren.happy2011;

import android.view.View;

/**
 * Back button of the live preview page: closes it.
 */
final class FinishClickListener implements View.OnClickListener {
    private OSLWWatch watch;

    FinishClickListener(final OSLWWatch watch) {
        this.watch = watch;
    }

    @Override
    public final void onClick(View v) {
        watch.finish();
    }
}
