/*
 * Computes a memory budget in bytes as one sixth of the app's heap class. When the manifest
 * requests a large heap and the device runs API 11 or later, it uses the large heap class instead.
 */
package com.sellenor.afriquelive.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

public class BitmapLruCache {

    /** Calculate a reasonable cache size */
    public static int calculateMaxSize(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Using largeHeap attribute allows higher max memory; otherwise, normal.
        final boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The call goes through the nested helper so that the API 11 method is only reached
            // after the version check above.
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        }

        // Target ~1/6 of the available heap.
        final int availableBytes = 1024 * 1024 * memoryClass;
        // Integer division truncates, so a 64 MB class gives 67108864 / 6 = 11184810 bytes.
        return (availableBytes / 6);
    }


    /**
     * Marks the helper as API 11 code so lint accepts the newer ActivityManager call inside it.
     */
    @TargetApi(11)
    private static class ActivityManagerHoneycomb {
        static int getLargeMemoryClass(ActivityManager am) {
            return am.getLargeMemoryClass();
        }
    }
}
