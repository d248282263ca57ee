/*
 * An ordered list of NamedValues serving as a dynamic request's arguments: add methods append and
 * return the new entry, item and remove check the index and throw Bounds, copy reads or writes the
 * flagged values in list order, and parameters presents them to request info.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ParameterMode;
import org.omg.Dynamic.Parameter;

public class NVListImpl extends NVList {
    private final org.omg.CORBA.ORB orb;
    private final List<NamedValue> items;

    public NVListImpl(org.omg.CORBA.ORB orb, int count) {
        this.orb = orb;
        // A negative count is clamped, since ArrayList rejects a negative capacity.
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

    /** Reads the values flagged flag (ARG_IN or ARG_OUT, so inout too) from in, or writes them to out. */
    public void copy(int flag, org.omg.CORBA.portable.InputStream in, org.omg.CORBA.portable.OutputStream out) {
        // Reads when out is null, else writes; a read uses each Any's existing type, so values
        // must be typed first. ARG_INOUT (3) shares a bit with each, so flag ARG_OUT (2) also
        // picks it: 3 & 2 = 2.
        for (NamedValue v : items)
            if ((v.flags() & flag) != 0 && out == null)
                v.value().read_value(in, v.value().type());
            else if ((v.flags() & flag) != 0)
                v.value().write_value(out);
    }

    /** The values as the request info's Parameters: ARG_IN, ARG_OUT, ARG_INOUT (1-3) as PARAM_IN, PARAM_OUT, PARAM_INOUT (0-2). */
    public Parameter[] parameters() {
        // Bits above ARG_INOUT are masked off; ARG_OUT 2 gives 2 - 1 = 1, PARAM_OUT, and a value
        // with neither bit would give -1, which is no mode.
        return items.stream().map(v -> new Parameter(v.value(), ParameterMode.from_int((v.flags() & org.omg.CORBA.ARG_INOUT.value) - 1)))
            .toArray(Parameter[]::new);
    }

    static void check(int index, int size) throws Bounds {
        if (index < 0 || index >= size)
            throw new Bounds();
    }
}
