/*
 * Wraps an identity-keyed map behind synchronized accessors and adds a fixed array of lock objects
 * that callers can synchronize on for each key.
 */
package com.ibm.rmi.util;

import java.util.IdentityHashMap;

/** An identity map whose keys each have a lock object of their own, always the same one. */
public class MPIdentityHashMap {
    private final IdentityHashMap<Object, Object> map;
    private final Object[] locks;

    public MPIdentityHashMap(int size) {
        map = new IdentityHashMap<Object, Object>(size);
        locks = new Object[size];
        for (int i = 0; i < size; i++)
            locks[i] = new Object();
    }

    public Object getLockObject(Object key) {
        // The mask clears the sign bit so the index is never negative; for example, hash 13 with 4
        // locks picks lock 1. Different keys can share a lock, and a size of zero makes the
        // modulus throw.
        return locks[(System.identityHashCode(key) & 0x7fffffff) % locks.length];
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public synchronized Object remove(Object key) {
        return map.remove(key);
    }

    public synchronized String toString() {
        return map.toString();
    }
}
