package com.ibm.CORBA.iiop;

/** STUB until the references issue: objects connected with ORB.connect (id 0) or register (id 1). */
public class ServerDelegate implements ServerSubcontract {
    protected final ORB orb;
    protected final int id;

    public ServerDelegate(ORB orb, int id) {
        this.orb = orb;
        this.id = id;
    }

    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void destroyObjref(org.omg.CORBA.Object obj) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
