package com.ibm.CORBA.iiop;

/** The server side of a kind of object reference. */
public interface ServerSubcontract {
    void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile);

    void destroyObjref(org.omg.CORBA.Object obj);
}
