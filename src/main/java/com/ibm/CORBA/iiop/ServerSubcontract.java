package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.*;
import org.omg.PortableServer.ForwardRequest;

/** The server side of a kind of object reference. */
public interface ServerSubcontract {
    void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile);

    void destroyObjref(org.omg.CORBA.Object obj);

    /**
     * Runs op on the object of key and returns rh's reply stream (rh is a com.ibm.rmi.iiop.Connection.Msg, with the
     * service contexts); op null (a LocateRequest) only checks the object is here. OBJECT_NOT_EXIST for an unknown key.
     */
    OutputStream dispatch(ObjectKey key, String op, InputStream in, ResponseHandler rh) throws ForwardRequest;
}
