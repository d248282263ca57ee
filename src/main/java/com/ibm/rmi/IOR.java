package com.ibm.rmi;

import com.ibm.CORBA.iiop.Profile;

/** STUB until the references issue. */
public class IOR extends com.ibm.CORBA.iiop.IOR {
    public static final IOR NULL = new IOR();

    private IOR() {
    }

    /** Reads the profiles of an IOR whose type id and profile count (not 0) were read already. */
    public IOR(org.omg.CORBA.ORB orb, String typeId, int profileCount, org.omg.CORBA.portable.InputStream in) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Writes the type id, the profile count and the profiles. */
    public void write(org.omg.CORBA.portable.OutputStream out) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public Profile getProfile() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public String stringify() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public String stringify(org.omg.CORBA.ORB orb) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
