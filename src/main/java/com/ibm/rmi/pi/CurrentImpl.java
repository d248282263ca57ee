/*
 * Keeps a PICurrent slot array per thread, sized by the interceptor manager's slot count when the
 * thread first touches it. InterceptorManager swaps a thread's whole array through setSlots while
 * a server request runs.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.Current;
import org.omg.PortableInterceptor.InvalidSlot;

/** PICurrent: per-thread slots, as many as the ORB initializers allocated. */
public class CurrentImpl extends LocalObject implements Current {
    private final ORB orb;
    private final ThreadLocal<Any[]> slots = new ThreadLocal<Any[]>();

    public CurrentImpl(ORB orb) {
        this.orb = orb;
    }

    /** This thread's slots, created empty on first use. */
    public Any[] getSlots() {
        Any[] s = slots.get();
        if (s == null) {
            // A slot allocated after this thread's array was made lies outside it and gives
            // InvalidSlot.
            s = new Any[((InterceptorManager) orb.getInterceptorManagerWithoutStateCheck()).getSlotCount()];
            slots.set(s);
        }
        return s;
    }

    public void setSlots(Any[] s) {
        slots.set(s);
    }

    private Any[] check(int id) throws InvalidSlot {
        Any[] s = getSlots();
        if (id < 0 || id >= s.length)
            throw new InvalidSlot();
        return s;
    }

    public Any get_slot(int id) throws InvalidSlot {
        Any a = check(id)[id];
        // An unset slot reads as a fresh Any from the ORB.
        return a == null ? orb.create_any() : a;
    }

    public void set_slot(int id, Any data) throws InvalidSlot {
        check(id)[id] = data;
    }
}
