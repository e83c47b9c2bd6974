/*
 * Keeps the application Context in a static field for code that has no Context of its own, so
 * setContext must run before any getContext.
 */
package com.app;

import android.content.Context;

/**
 * The application Context, set once by the program at its start.
 */
public class ContextHolder {

    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
