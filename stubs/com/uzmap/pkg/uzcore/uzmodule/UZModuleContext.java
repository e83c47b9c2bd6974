// Stand-in for the app engine's call context (the engine is a host program, not rebuilt here):
// one jsmethod_ call's JSON arguments, and success() hands each answer to the host's callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    public interface Callback {
        void onResult(JSONObject ret);
    }

    private final JSONObject args;
    private final Callback callback;

    public UZModuleContext(JSONObject args, Callback callback) {
        this.args = args;
        this.callback = callback;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public boolean isNull(String name) {
        return args.isNull(name);
    }

    public void success(JSONObject ret, boolean delete) {
        // Ignores delete; the engine drops the callback when it is true.
        callback.onResult(ret);
    }
}
