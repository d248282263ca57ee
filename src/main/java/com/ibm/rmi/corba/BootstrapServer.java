package com.ibm.rmi.corba;

/**
 * STUB until the references issue: answers get(id) and list() for other ORBs under the object
 * key "INIT", from this ORB's initial references.
 */
public class BootstrapServer {
    private final ORB orb;

    public BootstrapServer(ORB orb) {
        this.orb = orb;
    }
}
