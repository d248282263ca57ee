/*
 * Keeps one URLClassLoader for each distinct codebase string, so later lookups with the same
 * codebase reuse it. Both lookups find a class without initializing it.
 */
package com.ibm.rmi.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.ConcurrentHashMap;

/** Loads classes by name from a loader or from a codebase (space-separated URLs); null when not found. */
public class ClassCache {
    private static final ConcurrentHashMap<String, ClassLoader> codebaseLoaders =
        new ConcurrentHashMap<String, ClassLoader>();

    public static Class get(String name, ClassLoader loader) {
        try {
            // Initialization is off, so no static initializer runs here; a LinkageError is treated
            // the same as a missing class.
            return loader == null ? null : Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static Class get(String name, String codebase) {
        if (codebase == null)
            return null;
        return get(name, codebaseLoaders.computeIfAbsent(codebase, cb -> {
            // Leading and trailing blanks are trimmed, and any run of whitespace separates one URL
            // from the next.
            String[] parts = cb.trim().split("\\s+");
            URL[] urls = new URL[parts.length];
            try {
                for (int i = 0; i < parts.length; i++)
                    urls[i] = new URL(parts[i]);
            } catch (MalformedURLException e) {
                // A malformed URL gives a null loader, which computeIfAbsent does not store, so
                // the codebase is parsed again on the next call; the ClassLoader overload then
                // returns null.
                return null;
            }
            return new URLClassLoader(urls);
        }));
    }
}
