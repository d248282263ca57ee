package com.ibm.rmi;

import com.ibm.CORBA.iiop.Profile;

/** STUB until the references issue. */
public class IOR extends com.ibm.CORBA.iiop.IOR {
    public static final IOR NULL = new IOR();

    public Profile getProfile() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public String stringify() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public String stringify(org.omg.CORBA.ORB orb) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
