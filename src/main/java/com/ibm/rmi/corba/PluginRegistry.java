/*
 * Plugins come from class names through instantiatePlugins, or from a built-in class when
 * initPlugin finds nothing filed under the thread pool, reader pool or transport type. Lookups by
 * name return only plugins already initialised, in filing order, while getUnloadedInstanceList
 * returns the rest; the initialized set keeps init order.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.Plugin;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.ras.Trc;
import com.ibm.CORBA.transport.ReaderPool;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.DefaultReaderPool;
import com.ibm.rmi.iiop.DefaultThreadPool;
import com.ibm.rmi.iiop.DefaultTransport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The ORB's plugins: each is filed under every plugin type it implements and under its own class
 * name, and initialised once.
 */
public class PluginRegistry {
    private static final String CLASS = PluginRegistry.class.getName();
    private static final Map<String, Class> DEFAULTS = new LinkedHashMap<String, Class>();

    static {
        DEFAULTS.put(ThreadPool.class.getName(), DefaultThreadPool.class);
        DEFAULTS.put(ReaderPool.class.getName(), DefaultReaderPool.class);
        DEFAULTS.put(Transport.class.getName(), DefaultTransport.class);
    }

    private final com.ibm.CORBA.iiop.ORB orb;
    private final Map<String, List<Plugin>> filed = new LinkedHashMap<String, List<Plugin>>();
    private final Set<Plugin> initialized = new LinkedHashSet<Plugin>();

    public PluginRegistry(com.ibm.CORBA.iiop.ORB orb) {
        this.orb = orb;
    }

    public void instantiatePlugins(List classNames) {
        for (Object name : classNames) {
            try {
                // Loaded with static initialisation by the thread's context class loader and built
                // by its no-argument constructor; any failure, including a class that is not a
                // Plugin, is logged and the next name is tried.
                Class c = Class.forName((String) name, true, Thread.currentThread().getContextClassLoader());
                file((Plugin) c.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                Trc.ffdc("Plugin ", name, " could not be instantiated: ", e, CLASS, "instantiatePlugins");
            }
        }
    }

    private void file(Plugin p) {
        Set<String> names = new LinkedHashSet<String>();
        names.add(p.getClass().getName());
        for (Class c = p.getClass(); c != null; c = c.getSuperclass())
            addTypes(c, names);
        for (String n : names)
            filed.computeIfAbsent(n, k -> new ArrayList<Plugin>()).add(p);
    }

    private static void addTypes(Class c, Set<String> names) {
        for (Class i : c.getInterfaces()) {
            // Recurses into every superinterface, Plugin type or not, so Plugin types inherited
            // through other interfaces are found.
            if (Plugin.class.isAssignableFrom(i) && i != Plugin.class)
                names.add(i.getName());
            addTypes(i, names);
        }
    }

    /** The plugins filed under type that are not yet initialised, or null. */
    public List getUnloadedInstanceList(String type) {
        List<Plugin> l = new ArrayList<Plugin>();
        // With nothing filed, the empty result list itself is iterated, and an empty result is
        // returned as null.
        for (Plugin p : filed.getOrDefault(type, l))
            if (!initialized.contains(p))
                l.add(p);
        return l.isEmpty() ? null : l;
    }

    /** Initialises the user's plugins of a type, else its default class, once. */
    public void initPlugin(String type) {
        // The default class is used only when nothing is filed under the type; it is then filed
        // like any other plugin, under all its types.
        if (!filed.containsKey(type) && DEFAULTS.containsKey(type)) {
            try {
                file((Plugin) DEFAULTS.get(type).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new org.omg.CORBA.INTERNAL(e.toString());
            }
        }
        List l = getUnloadedInstanceList(type);
        if (l != null)
            for (Object p : l)
                init((Plugin) p);
    }

    private void init(Plugin p) {
        // The plugin is marked before init runs, so it is never initialised again, even if its
        // init throws or calls back here.
        if (initialized.add(p))
            p.init(orb);
    }

    public void initPlugins() {
        // Iterates a copy of the map's values; a plugin filed under several names is still
        // initialised once.
        for (List<Plugin> l : new ArrayList<List<Plugin>>(filed.values()))
            for (Plugin p : l)
                init(p);
    }

    public Plugin getInstance(String name) {
        Plugin[] ps = getInstances(name);
        // The first initialised plugin filed under name, or null.
        return ps == null ? null : ps[0];
    }

    public Plugin[] getInstances(String name) {
        List<Plugin> l = new ArrayList<Plugin>();
        for (Plugin p : filed.getOrDefault(name, l))
            if (initialized.contains(p))
                l.add(p);
        return l.isEmpty() ? null : l.toArray(new Plugin[0]);
    }

    public Plugin[] getInstances() {
        return initialized.toArray(new Plugin[0]);
    }

    public String toString() {
        return "PluginRegistry" + filed.keySet() + ", initialized " + initialized;
    }
}
