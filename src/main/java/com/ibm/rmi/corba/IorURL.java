package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ObjectURL;

/** STUB until the references issue. */
public class IorURL implements ObjectURL {
    public IorURL(String s) {
    }

    public IorURL(IOR ior, ORB orb) {
    }

    public boolean isIOR() {
        return true;
    }

    public org.omg.CORBA.Object resolve(ORB orb) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
