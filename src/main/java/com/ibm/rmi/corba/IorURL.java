/*
 * Turns an IOR, given as a string or already parsed, into an object reference.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ObjectURL;
import com.ibm.rmi.IOR;
import com.ibm.rmi.poa.POAImpl;

/** An "IOR:" string, or an IOR read from a stream. */
public class IorURL implements ObjectURL {
    private final Object ref;

    public IorURL(String s) { ref = s; }

    public IorURL(com.ibm.CORBA.iiop.IOR ior, ORB orb) { ref = ior; }

    public boolean isIOR() { return true; }

    public org.omg.CORBA.Object resolve(ORB orb) {
        IOR i = ref instanceof IOR ? (IOR) ref : IOR.parse(orb, (String) ref);
        com.ibm.CORBA.iiop.Profile p = i.getProfile();
        // When the first profile's key maps to a POA in this ORB and the profile equals this ORB's
        // own profile for that key, the root POA hands out a local reference.
        if (p != null && orb.getSubcontractRegistry().getServerSubcontract(p.getObjectKeyObject()) instanceof POAImpl root
            && orb.getTransport().getServerIIOPProfile().copy(p.getObjectKeyObject()).sameAs(p)) // this ORB's listener
            return root.ref(i);
        // An IOR with no profiles resolves to null.
        return i.profiles.isEmpty() ? null : ClientDelegate.object(orb, i);
    }
}
