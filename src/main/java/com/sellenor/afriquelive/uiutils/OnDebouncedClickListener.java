package com.sellenor.afriquelive.uiutils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes a click on to onDebouncedClick only when the click before it was at
 * least DEBOUNCE_INTERVAL ms earlier; a second tap inside the interval is dropped.
 */
public abstract class OnDebouncedClickListener implements View.OnClickListener {

    public static final long DEBOUNCE_INTERVAL = 1000;
    private long mLastClickTime = -DEBOUNCE_INTERVAL;

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < DEBOUNCE_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onDebouncedClick(v);
    }
}
