// Stand-in for the Android support library's WakefulBroadcastReceiver: a BroadcastReceiver (the code
// starts no service through it, so it holds no wake lock of its own).
package android.support.v4.content;

import android.content.BroadcastReceiver;

/**
 * No startWakefulService or completeWakefulIntent here, unlike the real class.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
