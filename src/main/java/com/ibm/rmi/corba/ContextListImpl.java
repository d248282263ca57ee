/*
 * Keeps context names in insertion order in an ArrayList.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

public class ContextListImpl extends ContextList {
    private final List<String> items = new ArrayList<String>();

    public ContextListImpl(org.omg.CORBA.ORB orb) {
    }

    public int count() {
        return items.size();
    }

    public void add(String ctx) {
        items.add(ctx);
    }

    /**
     * Indexes are checked by NVListImpl.check against the current size before access; remove
     * shifts later items down by one.
     */
    public String item(int index) throws Bounds {
        NVListImpl.check(index, items.size());
        return items.get(index);
    }

    public void remove(int index) throws Bounds {
        NVListImpl.check(index, items.size());
        items.remove(index);
    }
}
