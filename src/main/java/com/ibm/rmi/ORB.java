/*
 * Base ORB holding the interop settings and one TransportManager, built on first use under the ORB
 * lock; setTransportMode hands the subclass's useCFW choice to that transport.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.TransportManager;

public abstract class ORB extends org.omg.CORBA_2_3.ORB {
    public final Interop interop = new Interop(this);
    private TransportManager transportManager;

    protected abstract String getProperty(String name);

    public synchronized TransportManager getTransport() {
        if (transportManager == null)
            transportManager = new TransportManager((com.ibm.rmi.iiop.ORB) this);
        return transportManager;
    }

    protected void setTransportMode() {
        getTransport().setMode(((com.ibm.rmi.corba.ORB) this).useCFW());
    }
}
