package com.ibm.CORBA.iiop;

/** STUB until the references issue: an IIOP profile. */
public class Profile {
    public ObjectKey getObjectKeyObject() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
