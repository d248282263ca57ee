/*
 * A growable list of exception TypeCodes in insertion order; add appends without checking
 * duplicates, and item and remove throw Bounds for an index outside 0 to count minus one.
 */
package com.ibm.rmi.corba;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

public class ExceptionListImpl extends ExceptionList {
    private final List<TypeCode> items = new ArrayList<TypeCode>();

    public int count() {
        return items.size();
    }

    public void add(TypeCode exc) {
        items.add(exc);
    }

    public TypeCode item(int index) throws Bounds {
        NVListImpl.check(index, items.size());
        return items.get(index);
    }

    public void remove(int index) throws Bounds {
        NVListImpl.check(index, items.size());
        items.remove(index);
    }
}
