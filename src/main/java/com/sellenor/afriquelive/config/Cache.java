/*
 * Wraps one 10 MB disk-backed object cache under the app's cache directory in a lazily created
 * singleton that offers string put and get.
 */
package com.sellenor.afriquelive.config;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.bratedor.objectcache.CacheManager;
import com.bratedor.objectcache.DiskCache;

import java.io.File;
import java.lang.reflect.Type;

public class Cache {

    private static Cache instance;
    static CacheManager cacheManager;


    private Cache() { }

    /**
     * The first non-null context fixes the cache directory; a null context returns null and
     * creates nothing.
     */
    public static Cache getInstance(Context context) {
        if (context == null)
            return null;

        if (instance == null) {
            // The instance is stored before the disk cache is built, so if that throws,
            // cacheManager stays null and putString and getString do nothing or return null from
            // then on.
            instance = new Cache();

            String cachePath = context.getCacheDir().getPath();
            File cacheFile = new File(cachePath + File.separator + "com.sellenor.afriquelive");

            try {
                DiskCache diskCache = new DiskCache(cacheFile, 2389, 10 * 1024 * 1024);
                cacheManager = CacheManager.getInstance(diskCache);
            } catch (Exception e) {

            }
        }
        return instance;
    }

    public void putString(String key, String value) {
        if(cacheManager == null)
            return ;
        cacheManager.put(key, value);
    }

    public String getString(String key) {
        if(cacheManager == null)
            return null;
        Type myObjectType = new TypeToken<String>(){}.getType();
        return (String) cacheManager.get(key, String.class, myObjectType);
    }
}
