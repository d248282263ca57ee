/*
 * Keeps a key-to-object table for one subcontract id and dispatches requests into it. createObjref
 * builds a key, stores the object, copies a profile under that key and gives the object a client
 * delegate over the new reference. dispatch finds the target in the table or through fallbacks,
 * then runs interceptors and the operation.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.IOR;
import com.ibm.rmi.corba.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.ForwardRequest;

/** Objects connected with ORB.connect (id 0, which also serves names such as "INIT") or register (id 1). */
public class ServerDelegate implements ServerSubcontract {
    protected final ORB orb;
    protected final int id;
    private final Map<ObjectKey, ObjectImpl> objects = new ConcurrentHashMap<>();
    /**
     * Starts from the current time in milliseconds shifted left by 20 bits; each key made without
     * caller bytes uses the next value as 8 big-endian bytes.
     */
    private final AtomicLong next = new AtomicLong(System.currentTimeMillis() << 20);

    public ServerDelegate(ORB orb, int id) {
        this.orb = orb;
        this.id = id;
    }

    public void createObjref(UserKey key, org.omg.CORBA.Object obj, Profile profile) {
        ObjectImpl o = (ObjectImpl) obj;
        if (!(o instanceof InvokeHandler))
            throw new BAD_PARAM("Not an InvokeHandler");
        // An object already stored keeps its key and delegate; a second call does nothing.
        if (objects.containsValue(o))
            return;
        ObjectKey k = new ObjectKey(id, key != null ? key.getBytes() : ByteBuffer.allocate(8).putLong(next.incrementAndGet()).array());
        objects.put(k, o);
        // Without a caller's profile the transport's server profile is copied, so only the key
        // changes.
        Profile p = (profile != null ? profile : orb.getTransport().getServerIIOPProfile()).copy(k);
        String codebase = o instanceof javax.rmi.CORBA.Tie && orb.getCodebaseURLEnabled()
            ? javax.rmi.CORBA.Util.getCodebase(((javax.rmi.CORBA.Tie) o).getTarget().getClass()) : null;
        if (codebase != null) {
            CDROutputStream e = IOR.encap(orb);
            e.write_string(codebase);
            p.components.add(new com.ibm.rmi.ServiceContext(org.omg.IOP.TAG_JAVA_CODEBASE.value, e.toByteArray()));
        }
        o._set_delegate(new ClientDelegate(orb, new IOR(orb, o._ids()[0], p), o));
    }

    public void destroyObjref(org.omg.CORBA.Object obj) {
        objects.values().remove(obj);
        ((ObjectImpl) obj)._set_delegate(orb.getDisconnectedDelegate());
    }

    public OutputStream dispatch(ObjectKey key, String op, InputStream in, ResponseHandler rh) throws ForwardRequest {
        org.omg.CORBA.Object t = objects.get(key);
        INSRegistry ins = ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).getINSRegistry();
        // Only keys without this ORB's magic count as names: "INIT" reaches the bootstrap server,
        // other names the INS registry if there is one.
        if (t == null && key.getSubcontractId() < 0)
            t = key.toString().equals("INIT") ? orb.getBootstrapServer() : ins == null ? null : ins.getService(key.toString());
        ObjectResolver r = orb.getObjectResolver();
        if (t == null && id == 1 && r != null)
            t = r.resolve(new UserKeyImpl(key.getOwnBytes()));
        if (t == null)
            throw new OBJECT_NOT_EXIST("No object for key " + key, 0, CompletionStatus.COMPLETED_NO);
        if (!(t instanceof InvokeHandler))
            throw new ForwardRequest(t);
        if (op != null)
            orb.getPortableInterceptorManager().receiveRequest(rh, t, key.getBytes(), null);
        return op == null ? null : invoke((ObjectImpl) t, op, in, rh);
    }

    public static OutputStream invoke(ObjectImpl t, String op, InputStream in, ResponseHandler rh) {
        // _is_a and _non_existent are answered here from _ids; _non_existent replies false for any
        // object found.
        if (!op.equals("_is_a") && !op.equals("_non_existent"))
            return ((InvokeHandler) t)._invoke(op, in, rh);
        String rid = op.equals("_is_a") ? in.read_string() : null;
        OutputStream out = rh.createReply();
        out.write_boolean(rid != null && isA(t._ids(), rid));
        return out;
    }

    public static boolean isA(String[] ids, String id) {
        return id.equals("IDL:omg.org/CORBA/Object:1.0") || Arrays.asList(ids).contains(id);
    }
}
