// Stand-in for the app engine's debug log (the engine is a host program, not rebuilt here).
package com.uzmap.pkg.lib.debug;

import android.util.Log;

public class Logger {

    public static void log(String msg) {
        Log.d("Logger", msg);
    }
}
