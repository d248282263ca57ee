package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;

/** STUB until the references issue. */
public class Corbaloc implements ObjectURL {
    public Corbaloc(String s) {
    }

    public boolean isIOR() {
        return false;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
