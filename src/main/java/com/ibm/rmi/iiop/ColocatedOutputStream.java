package com.ibm.rmi.iiop;

/** An output stream for colocated copies: completed fragments go to the observer. */
public class ColocatedOutputStream extends CDROutputStream {
    public ColocatedOutputStream(ORB orb, FragmentObserver observer, ClassLoader loader) {
        super(orb);
    }
}
