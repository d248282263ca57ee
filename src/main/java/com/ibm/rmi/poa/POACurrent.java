/*
 * Answers PortableServer::Current from the top of POAImpl's per-thread call stack, so nested calls
 * see the innermost one, and throws NoContext when this thread has no POA call in progress.
 */
package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;
import org.omg.PortableServer.*;
import org.omg.PortableServer.CurrentPackage.NoContext;

/** PortableServer::Current: the POA call in progress in this thread. */
public class POACurrent extends LocalObject implements Current {
    private static POAImpl.Call ctx() throws NoContext {
        POAImpl.Call c = POAImpl.CALLS.get().peek();
        if (c == null) throw new NoContext();
        return c;
    }

    public POA get_POA() throws NoContext { return ctx().poa(); }

    public byte[] get_object_id() throws NoContext { return ctx().id(); }
}
