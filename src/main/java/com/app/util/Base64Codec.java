/*
 * Decodes Base64 text through android.util.Base64, which throws IllegalArgumentException on
 * malformed input.
 */
package com.app.util;

import android.util.Base64;

public class Base64Codec {

    /**
     * @param flags android.util.Base64 flags, 0 for the default
     */
    public static byte[] decode(String str, int flags) {
        return Base64.decode(str, flags);
    }
}
