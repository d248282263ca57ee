package com.ibm.rmi;

public class Interop {
    private final ORB orb;
    private boolean commTrace;

    Interop(ORB orb) {
        this.orb = orb;
    }

    /** Reads com.ibm.CORBA.CommTrace again; it can change while the ORB runs. */
    public void readProperties() {
        String v = orb.getProperty("com.ibm.CORBA.CommTrace");
        commTrace = v != null && v.matches("(?i)true|yes|on|enabled?");
    }

    public boolean commTrace() {
        return commTrace;
    }
}
