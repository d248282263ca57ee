package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ObjectImpl;

/** A proxy stub that wraps the real one. */
public interface DynamicStub {
    ObjectImpl getStub();
}
