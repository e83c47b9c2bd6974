package com.app.util;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

    /**
     * Opens a file path or a file:// url.
     */
    public static InputStream openStream(String source) throws IOException {
        return new FileInputStream(source.startsWith("file://") ? source.substring(7) : source);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static void closeQuietly(Closeable closeable) {
        // null is accepted, and any IOException from close is dropped.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
