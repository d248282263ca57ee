/*
 * Sends client requests over GIOP and turns replies into results or exceptions, retrying some
 * failures. request tries the IIOP profiles in order and may send a LocateRequest first, then
 * returns the request stream through the interceptors. invoke sends the stream, waits for the
 * reply and maps its status. A retry of invoke works through RemarshalException, with the try
 * count carried between calls in a thread-local.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.iiop.Connection;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

public class ClientGIOP {
    /**
     * Holds the try count from an invoke that threw RemarshalException to the next invoke on the
     * same thread, which reads and clears it first.
     */
    private static final ThreadLocal<Integer> tries = ThreadLocal.withInitial(() -> 0);
    private final com.ibm.rmi.iiop.ORB orb;

    public ClientGIOP(com.ibm.rmi.iiop.ORB orb) { this.orb = orb; }

    /** Throws e unless it is a COMM_FAILURE or TRANSIENT not completed and try n may be retried. */
    private void retry(SystemException e, int n) {
        // Retries only when the server did no work (COMPLETED_NO); e.g. with a retry count of 2,
        // tries 0 and 1 sleep and go again, and try 2 rethrows.
        if (!(e instanceof COMM_FAILURE || e instanceof TRANSIENT) || e.completed != CompletionStatus.COMPLETED_NO
            || n >= orb.getRequestRetriesCount())
            throw e;
        try {
            Thread.sleep(orb.getRequestRetriesDelay());
        } catch (InterruptedException x) {
            throw e;
        }
    }

    public OutputStream request(ClientDelegate d, String op, boolean response) {
        for (int n = 0;; n++)
            try {
                IOR ior = d.target();
                SystemException x = new INV_OBJREF();
                for (java.lang.Object o : ior.profiles)
                    if (o instanceof Profile)
                        try {
                            Profile p = (Profile) o;
                            Connection c = orb.getTransport().getConnection(p);
                            int minor = Math.min(p.minor, orb.getMaxGIOPMinor());
                            if (!orb.getLocateRequest() || d.located)
                                return orb.getPortableInterceptorManager().request(d, p, op, response, sc -> c.request(ior, p, minor, op, response, sc));
                            Connection.Msg m = c.await(c.request(ior, p, minor, null, true, null), orb.getLocateRequestTimeout());
                            // LocateReply status 0 (UNKNOWN_OBJECT) fails at once, 4
                            // (LOC_SYSTEM_EXCEPTION) throws the server's exception, 1
                            // (OBJECT_HERE) marks the delegate located, and 2, 3 and 5 redirect;
                            // the recursive call then starts again with that state.
                            if (m.status == 0 || m.status == 4)
                                throw m.status == 0 ? new OBJECT_NOT_EXIST() : Connection.readSystemException(m.in);
                            if (m.status == 1)
                                d.located = true;
                            else
                                redirect(d, m);
                            return request(d, op, response);
                        } catch (TRANSIENT e) {
                            x = e;
                        }
                throw x;
            } catch (SystemException e) {
                retry(e, n);
            }
    }

    public InputStream invoke(ClientDelegate d, OutputStream out) throws ApplicationException, RemarshalException {
        IIOPOutputStream o = (IIOPOutputStream) out;
        Connection.Msg m;
        int n = tries.get();
        tries.remove();
        try {
            o.send();
            m = o.response ? o.conn.await(o, orb.getRequestTimeout()) : null;
        } catch (SystemException e) {
            // The interceptors see the failure first; retry throws one that may not be retried,
            // otherwise the count is stored and the stub makes the request again.
            retry(orb.getPortableInterceptorManager().reply(o, d, null, e), n);
            tries.set(n + 1);
            throw new RemarshalException();
        }
        orb.getPortableInterceptorManager().reply(o, d, m, null);
        if (m == null || m.status == 0)
            return m == null ? null : m.in;
        if (m.status == 1)
            throw new ApplicationException(Connection.peekId(m.in), m.in);
        if (m.status == 2) {
            SystemException e = Connection.readSystemException(m.in);
            // A service context with id 9 carries the Java exception as a value and takes
            // precedence.
            for (ServiceContext c : m.contexts)
                if (c.getId() == 9)
                    throw new UnknownException((Throwable) IOR.encap(orb, c.getData()).read_value());
            throw e;
        }
        // Statuses 3 to 5 are forwards or NEEDS_ADDRESSING_MODE and lead to a redirect and
        // remarshal.
        if (m.status > 5)
            throw new MARSHAL("Reply status " + m.status);
        redirect(d, m);
        throw new RemarshalException();
    }

    private void redirect(ClientDelegate d, Connection.Msg m) {
        if (m.status == 5) // NEEDS_ADDRESSING_MODE, of a Reply or LocateReply
            orb.setAddressingDisposition(m.in.read_short());
        else
            d.forward = IOR.read(orb, m.in);
    }
}
