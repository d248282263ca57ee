package com.ibm.jtc.orb.map;

import java.util.Map;

/**
 * A cache whose get returns the value, or the FutureEntry placed for a key whose value is not yet
 * known.
 */
public class Cache {
    private final Map<Object, FutureEntry> map;

    Cache(Map<Object, FutureEntry> map) {
        this.map = map;
    }

    public synchronized Object get(Object key) {
        FutureEntry e = map.computeIfAbsent(key, k -> new FutureEntry());
        Object v = e.get();
        return v == null ? e : v;
    }

    public static class FutureEntry {
        private Object value;

        public synchronized Object get() {
            return value;
        }

        /** Stores the value unless one is already there, and returns the stored value. */
        public synchronized Object get(Object v) {
            if (value == null)
                value = v;
            return value;
        }
    }
}
