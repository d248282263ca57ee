package com.ibm.CORBA.iiop;

public class ServantObject extends org.omg.CORBA.portable.ServantObject {
    /** Set when the servant's classes differ from the caller's, so arguments must be copied by proxy. */
    public boolean typeMismatch;
}
