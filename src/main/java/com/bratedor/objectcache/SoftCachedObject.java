/*
 * Wraps one object of type T in a package-visible field.
 */
package com.bratedor.objectcache;

public class SoftCachedObject<T> {
    T object;

    public SoftCachedObject (T object) {
        this.object = object;
    }
}
