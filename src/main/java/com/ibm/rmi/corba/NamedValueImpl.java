/*
 * An unchangeable name, value and flags triple, though the value Any itself can still be changed
 * through value().
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;

public class NamedValueImpl extends NamedValue {
    private final String name;
    private final Any value;
    private final int flags;

    public NamedValueImpl(org.omg.CORBA.ORB orb, String name, Any value, int flags) {
        this.name = name;
        // A null value is replaced by a new empty Any from the ORB, so value() does not return
        // null.
        this.value = value == null ? orb.create_any() : value;
        this.flags = flags;
    }

    public String name() {
        return name;
    }

    public Any value() {
        return value;
    }

    public int flags() {
        return flags;
    }
}
