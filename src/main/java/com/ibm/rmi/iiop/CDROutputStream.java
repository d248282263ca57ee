package com.ibm.rmi.iiop;

/** The ORB's output stream. */
public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    public CDROutputStream(ORB orb) { super(orb); }

    /** Writes a Java object the way javax.rmi.CORBA.Util.writeAny does. */
    public void writeAnyOpt(Object obj) { throw new org.omg.CORBA.NO_IMPLEMENT(); }
}
