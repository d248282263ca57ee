package com.ibm.rmi.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties that remember where each value came from and which names were read.
 */
public class SourcedProperties extends Properties {
    private final Map<Object, String> sources = new HashMap<Object, String>();
    private final Set<String> used = new HashSet<String>();
    private String defaultSource;
    private String latestSource;

    public SourcedProperties() {
    }

    public SourcedProperties(Properties p, String source) {
        defaultSource = source;
        if (p != null)
            for (String name : p.stringPropertyNames())
                put(name, p.getProperty(name));
        defaultSource = null;
    }

    public void setDefaultSource(String source) {
        defaultSource = source;
    }

    public synchronized Object put(Object key, Object value) {
        setSource(key, defaultSource);
        return super.put(key, value);
    }

    /** Records the source of a name; the latest source is the last one recorded. */
    public synchronized void setSource(Object key, String source) {
        sources.put(key, source);
        latestSource = source;
    }

    public String getLatestSource() {
        return latestSource;
    }

    public String getSource(String name) {
        return sources.get(name);
    }

    public String getProperty(String name) {
        used.add(name);
        return super.getProperty(name);
    }

    public void setDynamicProperty(String name) {
        used.add(name);
    }

    /** The names held but never read, dynamic ones aside. */
    public Set getUnusedProperties() {
        Set<String> s = new TreeSet<String>(stringPropertyNames());
        s.removeAll(used);
        return s;
    }
}
