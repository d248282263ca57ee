/*
 * Drives CORBA portable interceptors. runPreInit and runPostInit load and run the ORB
 * initializers, which register interceptors and allocate slots; initComplete must then supply the
 * PICurrent before any request, since info reads it. Each intercepted call gets a RequestInfoImpl,
 * kept in a weak map under the client's stream or the server's message so that later callbacks
 * find it. start runs one starting point across the interceptors, and end unwinds the ending
 * points in reverse, turning the final status into a thrown exception or a forward target for
 * callers to apply.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.IOR;
import com.ibm.rmi.ServiceContext;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.corba.ORBInitInfoImpl;
import com.ibm.rmi.iiop.Connection;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.omg.CORBA.Any;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.*;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

/**
 * Runs the ORB initializers and holds the interceptors and PICurrent slots they register.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    private static final String CLASS = InterceptorManager.class.getName();
    /**
     * Indexed by GIOP reply status 0 to 5: for example LOCATION_FORWARD_PERM, 4, also maps to
     * LOCATION_FORWARD, and NEEDS_ADDRESSING_MODE, 5, maps to TRANSPORT_RETRY.
     */
    private static final short[] REPLY_STATUS_OF_GIOP_STATUS = {SUCCESSFUL.value, USER_EXCEPTION.value,
        SYSTEM_EXCEPTION.value, LOCATION_FORWARD.value, LOCATION_FORWARD.value, TRANSPORT_RETRY.value};
    /**
     * Example: USER_EXCEPTION is 2 and its offset is 1, so a client ends in point 3,
     * receive_exception, and a server ends in 8, send_exception.
     */
    private static final int[] ENDING_POINT_OFFSET = {0, 1, 1, 2, 2}; // by reply status: _reply, _exception, _other
    private final ORB orb;
    public final List<ClientRequestInterceptor> clientInterceptors = new ArrayList<ClientRequestInterceptor>();
    public final List<ServerRequestInterceptor> serverInterceptors = new ArrayList<ServerRequestInterceptor>();
    public final List<IORInterceptor> iorInterceptors = new ArrayList<IORInterceptor>();
    private int slots;
    private CurrentImpl current;
    private final AtomicInteger ids = new AtomicInteger();
    /** Calls by the client's stream or the server's ResponseHandler. */
    private final Map<java.lang.Object, RequestInfoImpl> calls = Collections.synchronizedMap(new WeakHashMap<>());

    public InterceptorManager(ORB orb) {
        this.orb = orb;
    }

    /** Loads each named ORBInitializer and runs its pre_init; returns what runPostInit needs. */
    public Object[] runPreInit(List names) {
        ORBInitInfoImpl info = new ORBInitInfoImpl(orb, this);
        List<ORBInitializer> inits = new ArrayList<ORBInitializer>();
        for (Object name : names) {
            try {
                // Uses the context class loader; a class that fails to load or construct is logged
                // and skipped, so the rest still run.
                Class c = Class.forName((String) name, true, Thread.currentThread().getContextClassLoader());
                inits.add((ORBInitializer) c.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                Trc.ffdc("ORBInitializer ", name, " could not be loaded: ", e, CLASS, "runPreInit");
            }
        }
        // All pre_init calls finish before any post_init, which runPostInit runs on the same
        // initializers and info.
        for (ORBInitializer init : inits)
            init.pre_init(info);
        return new Object[] {inits, info};
    }

    public void runPostInit(Object[] preInit) {
        for (Object init : (List) preInit[0])
            ((ORBInitializer) init).post_init((ORBInitInfoImpl) preInit[1]);
    }

    public void initComplete(CurrentImpl current) {
        this.current = current;
    }

    public synchronized int allocateSlotId() {
        return slots++;
    }

    public synchronized int getSlotCount() {
        return slots;
    }

    /** Adds an interceptor; DuplicateName for a second one with the same non-empty name. */
    public <T extends Interceptor> void add(List<T> list, T interceptor) throws DuplicateName {
        String name = interceptor.name();
        // Unnamed interceptors are not checked, so any number of them may be added.
        if (name.length() > 0)
            for (T i : list)
                if (name.equals(i.name()))
                    throw new DuplicateName(name);
        list.add(interceptor);
    }

    private RequestInfoImpl info(boolean server, int id, String op, boolean response, boolean local) {
        // Null means no interception: there are no interceptors on this side, or the call is local
        // while orb.noLocalInterceptors() holds.
        if ((server ? serverInterceptors : clientInterceptors).isEmpty() || local && orb.noLocalInterceptors())
            return null;
        RequestInfoImpl ri = new RequestInfoImpl(orb);
        ri.id = id;
        ri.op = op;
        ri.response = response;
        ri.saved = current.getSlots();
        // The client works on a copy of the thread's slots; the server starts from empty slots and
        // installs them on the thread until end restores the saved ones.
        ri.slots = server ? new Any[slots] : ri.saved.clone();
        if (server) // the thread's until the ending point
            current.setSlots(ri.slots);
        return ri;
    }

    /** send_request, then send opens the call; after a ForwardRequest the call to the new target. */
    public OutputStream request(ClientDelegate d, Profile p, String op, boolean response, Function<List<ServiceContext>, OutputStream> send) {
        Profile me = orb.noLocalInterceptors() ? orb.getTransport().getListeningProfile() : null; // colocated: to our listener
        // The call counts as local only when the host, compared without case, and the port both
        // match the listener.
        RequestInfoImpl ri = info(false, ids.incrementAndGet(), op, response, me != null && me.port == p.port && me.host.equalsIgnoreCase(p.host));
        if (ri == null)
            return send.apply(new ArrayList<>());
        ri.d = d;
        ri.p = p;
        ri.request = com.ibm.rmi.corba.RequestImpl.SENDING.get();
        org.omg.CORBA.Object f = start(ri, 0);
        try {
            if (f == null) {
                // The contexts that the send_request points added go out with the request, and the
                // stream keys the call for reply.
                OutputStream o = send.apply(ri.requestContexts);
                calls.put(o, ri);
                return o;
            }
        } catch (SystemException e) {
            // A send failure runs the ending points as a system exception; end rethrows it unless
            // one of them forwards.
            f = end(ri, (short) 1, e, null);
        }
        // A forward reissues the request to the new target, which passes through the interceptors
        // again.
        d.forward = (IOR) orb.objectToIOR(f);
        return d.request(null, op, response);
    }

    /** The ending point for reply m (null: oneway) or failure x (returns the exception to throw then). */
    public SystemException reply(OutputStream o, ClientDelegate d, Connection.Msg m, SystemException x) throws RemarshalException {
        // Removing the entry ends the client call; server entries are not removed and go only when
        // their weak key is collected.
        RequestInfoImpl ri = calls.remove(o);
        // The GIOP status is 2 for a local failure, 0 for a oneway with no reply, and otherwise
        // the reply's own.
        int s = x != null ? 2 : m == null ? 0 : m.status;
        if (ri == null)
            return x;
        if (m != null)
            ri.replyContexts = m.contexts;
        if (s == 0 && m != null && ri.request != null) // the result and out arguments, for receive_reply
            ri.request.readReply(m.in);
        try {
            // For status 3 or 4 the forward target is read from the IOR in the reply body.
            ri.fwd = end(ri, REPLY_STATUS_OF_GIOP_STATUS[s], s == 1 ? new ApplicationException(Connection.peekId(m.in), m.in)
                : x == null && s == 2 ? Connection.readSystemException(m.in) : x, s == 3 || s == 4 ? ClientDelegate.object(orb, IOR.read(orb, m.in)) : null);
        } catch (SystemException e) {
            // An exception raised by the ending points is thrown for a real reply, but is returned
            // as the exception to throw when the call had already failed.
            if (x == null)
                throw e;
            return e;
        }
        if (ri.fwd == null)
            return x;
        d.forward = (IOR) orb.objectToIOR(ri.fwd);
        // RemarshalException makes the call be reissued, now to d.forward.
        throw new RemarshalException();
    }

    /** Dispatches m between the server points; send_reply or send_exception run as its reply is made. */
    public OutputStream dispatch(ServerSubcontract sc, Connection.Msg m, boolean local) throws org.omg.PortableServer.ForwardRequest {
        RequestInfoImpl ri = info(true, m.id, m.op, m.response, local);
        org.omg.CORBA.Object f;
        if (ri == null)
            return sc.dispatch(m.key, m.op, m.in, m);
        ri.requestContexts = m.contexts;
        ri.replyContexts = m.replyContexts;
        // Keyed by m, so receiveRequest and replying find it when m is passed as their
        // ResponseHandler.
        calls.put(m, ri);
        try {
            if ((f = start(ri, 5)) == null)
                return sc.dispatch(m.key, m.op, m.in, m);
        } catch (org.omg.PortableServer.ForwardRequest e) {
            // A forward from the dispatch runs send_other; any other runtime failure runs
            // send_exception, with a non-system one wrapped as UNKNOWN.
            f = end(ri, (short) 3, null, e.forward_reference);
        } catch (RuntimeException e) {
            f = end(ri, (short) 1, e instanceof SystemException ? e : new UNKNOWN(e.toString()), null);
        }
        throw new org.omg.PortableServer.ForwardRequest(f);
    }

    /** From the subcontract that found the servant (an ObjectImpl or a Servant). */
    public void receiveRequest(ResponseHandler rh, java.lang.Object servant, byte[] oid, com.ibm.rmi.poa.POAImpl adapter) throws org.omg.PortableServer.ForwardRequest {
        RequestInfoImpl ri = calls.get(rh);
        if (ri == null)
            return;
        ri.servant = servant;
        ri.objectId = oid;
        ri.adapter = adapter;
        // receive_request keeps ri.ran from the earlier point, so a failure here ends every
        // interceptor whose first point ran.
        if (start(ri, 6) != null)
            throw new org.omg.PortableServer.ForwardRequest(ri.fwd);
    }

    /** As the reply to rh is made with GIOP status s (a user exception's with its repository id). */
    public void replying(ResponseHandler rh, int s, String exceptionId) {
        RequestInfoImpl ri = calls.get(rh);
        // Only success and user exceptions end here: GIOP 0 and 1 become statuses 0 and 2, ending
        // in send_reply or send_exception.
        if (ri != null && s < 2)
            end(ri, (short) (s * 2), s == 1 ? new ApplicationException(exceptionId, null) : null, null);
    }

    /** ORB destroy: each interceptor's destroy, once. */
    public void destroy() {
        // A set, so an object registered in several lists is destroyed once, client ones first.
        Set<Interceptor> all = new LinkedHashSet<>(clientInterceptors);
        all.addAll(serverInterceptors);
        all.addAll(iorInterceptors);
        all.forEach(Interceptor::destroy);
    }

    private org.omg.CORBA.Object start(RequestInfoImpl ri, int point) {
        List<? extends Interceptor> l = point > 0 ? serverInterceptors : clientInterceptors;
        try {
            for (int i = 0; i < l.size(); i++) {
                call(l.get(i), ri, point);
                // Counts the interceptors whose starting point completed; only send_request and
                // receive_request_service_contexts set it.
                if (point < 6)
                    ri.ran = i + 1;
            }
        } catch (SystemException e) {
            return end(ri, (short) 1, e, null);
        } catch (ForwardRequest f) {
            return end(ri, (short) 3, null, f.forward);
        }
        return null;
    }

    /** The ending points, last started first, each seeing what the one before raised. Returns the forward or throws. */
    private org.omg.CORBA.Object end(RequestInfoImpl ri, short status, Exception e, org.omg.CORBA.Object fwd) {
        // The last point called tells the side: client points are 0 to 4 and server points are 5
        // to 9.
        boolean server = ri.point > 4;
        ri.set(status, e, fwd);
        while (ri.ran > 0)
            try {
                // Each interceptor sees the status left by the one before. Example: with A, B, C
                // where C's send_request forwards, B and then A run receive_other.
                call((server ? serverInterceptors : clientInterceptors).get(--ri.ran), ri, (server ? 7 : 2) + ENDING_POINT_OFFSET[ri.status]);
            } catch (SystemException x) {
                ri.set((short) 1, x, null);
            } catch (ForwardRequest f) {
                ri.set((short) 3, null, f.forward);
            }
        if (server)
            current.setSlots(ri.saved);
        // Status 1, a system exception, is thrown; status 3 returns the forward; any other status
        // returns null.
        if (ri.status == 1)
            throw (SystemException) ri.exc;
        return ri.status == 3 ? ri.fwd : null;
    }

    private static void call(Interceptor x, RequestInfoImpl ri, int p) throws ForwardRequest {
        ClientRequestInterceptor c = p < 5 ? (ClientRequestInterceptor) x : null;
        ServerRequestInterceptor s = p < 5 ? null : (ServerRequestInterceptor) x;
        // Records the point before the call, which end reads to tell the side.
        switch (ri.point = p) {
            case 0 -> c.send_request(ri);
            case 2 -> c.receive_reply(ri);
            case 3 -> c.receive_exception(ri);
            case 4 -> c.receive_other(ri);
            case 5 -> s.receive_request_service_contexts(ri);
            case 6 -> s.receive_request(ri);
            case 7 -> s.send_reply(ri);
            case 8 -> s.send_exception(ri);
            default -> s.send_other(ri);
        }
    }

    /** establish_components for a new POA; the components added, for the IIOP profile of its references. */
    public List<ServiceContext> establishComponents(Policy[] policies) {
        RequestInfoImpl info = new RequestInfoImpl(orb);
        info.policies = policies;
        // A RuntimeException from one IOR interceptor is ignored, so the rest still add their
        // components.
        for (IORInterceptor i : iorInterceptors)
            try {
                i.establish_components(info);
            } catch (RuntimeException e) {
            }
        return info.components;
    }
}
