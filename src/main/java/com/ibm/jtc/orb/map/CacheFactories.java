/*
 * Builds a Cache over a map made by the given MapFactories.
 */
package com.ibm.jtc.orb.map;

public class CacheFactories {
    public static final CacheFactories PLAIN = new CacheFactories();

    public Cache create(MapFactories maps) {
        return new Cache(maps.create());
    }
}
