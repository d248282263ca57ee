package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.rmi.IOR;

/** An "IOR:" string, or an IOR read from a stream. */
public class IorURL implements ObjectURL {
    private final Object ref;

    public IorURL(String s) { ref = s; }

    public IorURL(com.ibm.CORBA.iiop.IOR ior, ORB orb) { ref = ior; }

    public boolean isIOR() { return true; }

    public org.omg.CORBA.Object resolve(ORB orb) {
        IOR i = ref instanceof IOR ? (IOR) ref : IOR.parse(orb, (String) ref);
        return i.profiles.isEmpty() ? null : ClientDelegate.object(orb, i);
    }
}
