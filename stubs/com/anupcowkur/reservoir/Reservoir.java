// Small working replacement of Reservoir (com.anupcowkur.reservoir): objects are kept as JSON (Gson) in a disk
// cache under the app's cache folder, stored by DiskLruCache and bounded by the byte size given to init, so
// what is put survives a restart of the process.
package com.anupcowkur.reservoir;

import android.content.Context;

import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Reservoir {

    private static final Gson gson = new Gson();
    private static volatile DiskLruCache cache;

    public static synchronized void init(Context context, long maxBytes) throws IOException {
        if (cache != null) {
            cache.close();
        }
        cache = DiskLruCache.open(new File(context.getCacheDir(), "Reservoir"), 1, 1, maxBytes);
    }

    public static void put(String key, Object object) throws IOException {
        DiskLruCache.Editor editor = cache.edit(diskKey(key));
        if (editor == null) {
            throw new IOException("entry is being written: " + key);
        }
        try {
            editor.set(0, gson.toJson(object));
            editor.commit();
        } finally {
            editor.abortUnlessCommitted();
        }
    }

    public static boolean contains(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(diskKey(key));
        if (snapshot == null) {
            return false;
        }
        snapshot.close();
        return true;
    }

    public static <T> T get(String key, Class<T> classOfT) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(diskKey(key));
        if (snapshot == null) {
            throw new IOException("no entry for key: " + key);
        }
        try {
            return gson.fromJson(snapshot.getString(0), classOfT);
        } finally {
            snapshot.close();
        }
    }

    public static void delete(String key) throws IOException {
        cache.remove(diskKey(key));
    }

    // DiskLruCache takes only [a-z0-9_-] keys, so the caller's key is stored under its MD5.
    private static String diskKey(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
