/*
 * Adds lifecycle steps and a bootstrap server to com.ibm.rmi.iiop.ORB. shutdown stops the
 * transport, then, holding shutdownObj, marks SHUTDOWN, destroys the root POA when subcontract 2
 * holds one, waits on the transport if asked, shuts the transport down and wakes waiters before
 * marking INACTIVE. destroy runs that shutdown unless the ORB is already INACTIVE, then destroys
 * the interceptor manager and marks DESTROYED.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.corba.BootstrapServer;
import com.ibm.rmi.poa.POAImpl;

import java.util.Properties;

/**
 * The ORB class that users name in org.omg.CORBA.ORBClass.
 */
public class ORB extends com.ibm.rmi.iiop.ORB {
    private BootstrapServer bootstrapServer;

    /** Creates the server that answers other ORBs' initial reference requests (object key "INIT"). */
    public void createBootstrapServer(Profile profile) {
        bootstrapServer = new BootstrapServer(this);
    }

    public BootstrapServer getBootstrapServer() {
        return bootstrapServer;
    }

    public Properties readProperties(PropertyManager pm, String[] names, String[] urlNames) {
        return super.readProperties(pm, names, urlNames);
    }

    public String getProperty(String name) {
        return super.getProperty(name);
    }

    public void shutdown(boolean waitForCompletion) {
        checkState();
        getTransport().stop(waitForCompletion);
        synchronized (shutdownObj) {
            setState(SHUTDOWN);
            // POA.destroy with true etherealizes servants, and waitForCompletion is passed on so
            // the POA also waits when asked.
            if (getSubcontractRegistry().getServerSubcontract(2) instanceof POAImpl rootPOA)
                rootPOA.destroy(true, waitForCompletion);
            if (waitForCompletion)
                getTransport().awaitRequests();
            getTransport().shutdown();
            shutdownObj.notifyAll();
            setState(INACTIVE);
        }
    }

    public void destroy() {
        if (checkState(true) != INACTIVE)
            shutdown(true);
        ((com.ibm.rmi.pi.InterceptorManager) getInterceptorManagerWithoutStateCheck()).destroy();
        setState(DESTROYED);
    }

    /** Gives a PortableServer Servant its delegate, for Servant._this_object(orb). */
    public void set_delegate(Object servant) {
        try {
            ((org.omg.PortableServer.Servant) servant)._set_delegate(
                (com.ibm.rmi.poa.POAImpl) resolve_initial_references("RootPOA"));
        } catch (org.omg.CORBA.UserException e) {
            // resolve_initial_references declares the checked InvalidName, reported here as
            // INTERNAL.
            throw new org.omg.CORBA.INTERNAL();
        }
    }
}
