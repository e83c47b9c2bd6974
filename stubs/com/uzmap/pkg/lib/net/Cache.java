// Stand-in for the app engine's network library (not served by any registry): the request
// queue's disk cache, one plain file an entry (its MIME type, then its bytes) in one folder.
package com.uzmap.pkg.lib.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Cache {

    public static class Entry {

        public final byte[] data;
        private final String mimeType;

        public Entry(byte[] data, String mimeType) {
            this.data = data;
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    private final File dir;

    public Cache(File dir) {
        this.dir = dir;
    }

    private File fileFor(String key) {
        return new File(dir, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /** The entry kept under the key, or null. */
    public synchronized Entry get(String key) {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            String mime = in.readUTF();
            return new Entry(in.readAllBytes(), mime.isEmpty() ? null : mime);
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void put(String key, Entry entry) {
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fileFor(key)))) {
            out.writeUTF(entry.getMimeType() == null ? "" : entry.getMimeType());
            out.write(entry.data);
        } catch (IOException e) {
            NetLog.e("cache: %s not written: %s", key, e);
        }
    }
}
