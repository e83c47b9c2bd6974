// Stand-in for the app engine's network library (not served by any registry): its log.
package com.uzmap.pkg.lib.net;

import android.util.Log;

public class NetLog {

    private static final String TAG = "net";

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
