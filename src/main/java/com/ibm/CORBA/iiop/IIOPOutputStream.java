package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/** A GIOP message being written for a Connection: header, body and fragments. */
public class IIOPOutputStream extends com.ibm.rmi.iiop.CDROutputStream {
    public IIOPOutputStream(com.ibm.rmi.iiop.ORB orb, Connection conn) {
        super(orb);
    }
}
