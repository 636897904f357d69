package com.bratedor.objectcache;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Objects cached under keys: stored on a DiskCache as their Gson JSON, and kept in memory as
 * soft references (which the garbage collector may clear) so repeated gets skip the disk.
 */
public class CacheManager {

    private static final String TAG = "CacheManager";

    private static CacheManager instance;

    private final DiskCache diskCache;
    /**
     * Values are wrapped twice: the SoftReference may be cleared at any time, and then get reads
     * the disk copy again.
     */
    private final Map<String, SoftReference<SoftCachedObject<?>>> memory = new HashMap<String, SoftReference<SoftCachedObject<?>>>();
    private final Gson gson = new Gson();

    private CacheManager(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    /**
     * The first call's disk cache is the one kept.
     */
    public static synchronized CacheManager getInstance(DiskCache diskCache) {
        if (instance == null)
            instance = new CacheManager(diskCache);
        return instance;
    }

    /**
     * A failed disk write is logged; the object is still kept in memory.
     */
    public synchronized void put(String key, Object object) {
        // The memory entry is set before the disk write, so an object whose write fails is still
        // returned by get until its reference is cleared.
        memory.put(key, new SoftReference<SoftCachedObject<?>>(new SoftCachedObject<Object>(object)));
        try {
            diskCache.put(key, gson.toJson(object));
        } catch (IOException e) {
            Log.w(TAG, "Cannot store " + key + ": " + e);
        }
    }

    /**
     * Returns the object stored under the key, read back from its JSON as objectType, or null
     * when there is none (or it cannot be read as that type).
     */
    public synchronized Object get(String key, Class<?> objectClass, Type objectType) {
        SoftReference<SoftCachedObject<?>> ref = memory.get(key);
        SoftCachedObject<?> cached = ref != null ? ref.get() : null;
        // A memory object of another class than asked for, or a null one, is not returned. The
        // disk copy is read as objectType instead and replaces it below.
        if (cached != null && objectClass.isInstance(cached.object))
            return cached.object;
        try {
            String json = diskCache.get(key);
            if (json == null)
                return null;
            // A JSON that cannot be read as objectType throws here and ends in the catch, giving
            // null.
            Object object = gson.fromJson(json, objectType);
            memory.put(key, new SoftReference<SoftCachedObject<?>>(new SoftCachedObject<Object>(object)));
            return object;
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + key + ": " + e);
            return null;
        }
    }
}
