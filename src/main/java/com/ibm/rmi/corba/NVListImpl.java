package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

public class NVListImpl extends NVList {
    private final org.omg.CORBA.ORB orb;
    private final List<NamedValue> items;

    public NVListImpl(org.omg.CORBA.ORB orb, int count) {
        this.orb = orb;
        items = new ArrayList<NamedValue>(Math.max(count, 0));
    }

    public int count() {
        return items.size();
    }

    public NamedValue add(int flags) {
        return add_value("", null, flags);
    }

    public NamedValue add_item(String name, int flags) {
        return add_value(name, null, flags);
    }

    public NamedValue add_value(String name, Any value, int flags) {
        NamedValue nv = new NamedValueImpl(orb, name, value, flags);
        items.add(nv);
        return nv;
    }

    public NamedValue item(int index) throws Bounds {
        check(index, items.size());
        return items.get(index);
    }

    public void remove(int index) throws Bounds {
        check(index, items.size());
        items.remove(index);
    }

    static void check(int index, int size) throws Bounds {
        if (index < 0 || index >= size)
            throw new Bounds();
    }
}
