package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;

/** STUB until the POA issue. */
public class POAImpl extends LocalObject {
    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void initializeTemplateProfile() {
    }
}
