/*
 * WEAK makes WeakHashMaps, so entries go once their keys are otherwise unreachable.
 */
package com.ibm.jtc.orb.map;

import java.util.Map;
import java.util.WeakHashMap;

public class MapFactories {
    public static final MapFactories WEAK = new MapFactories();

    <K, V> Map<K, V> create() {
        return new WeakHashMap<K, V>();
    }
}
