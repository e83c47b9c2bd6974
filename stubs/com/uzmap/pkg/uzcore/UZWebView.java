// Stand-in for the app engine's web view (the engine is a host program, not rebuilt here):
// it only holds the Context that modules are created with.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
