package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.CORBA.transport.Transport;

/** STUB until the references issue: the listener and the client connections. */
public class TransportManager {
    private final ORB orb;
    private boolean cfw;
    private Transport transport;

    public TransportManager(ORB orb) {
        this.orb = orb;
    }

    /** In CFW mode the default socket transport and plain reader threads are used. */
    public void setMode(boolean cfw) {
        this.cfw = cfw;
        if (cfw) {
            transport = new DefaultTransport();
            transport.init((com.ibm.CORBA.iiop.ORB) orb);
        }
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public Transport getTransportPlugin() {
        return transport;
    }

    public void initTransports() {
    }

    public Profile getServerIIOPProfile() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void shutdown() {
    }
}
