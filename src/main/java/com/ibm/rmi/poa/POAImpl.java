package com.ibm.rmi.poa;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.corba.ClientDelegate;
import java.io.*;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ServantObject;
import org.omg.PortableServer.*;
import org.omg.PortableServer.POAManagerPackage.*;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/** A POA, its POAManager and policies; the root POA is subcontract 2 and the servants' delegate. */
public class POAImpl extends LocalObject implements POA, ServerSubcontract, org.omg.PortableServer.portable.Delegate {
    static long seq = System.currentTimeMillis() << 20;
    public static final int WOULD_DEADLOCK = OMGVMCID.value | 3; // of BAD_INV_ORDER
    record C(POAImpl p, byte[] id, Servant s, String op, CookieHolder ck) {}

    static final ThreadLocal<ArrayDeque<C>> CALLS = ThreadLocal.withInitial(ArrayDeque::new);
    com.ibm.rmi.iiop.ORB orb;
    String name;
    POAImpl parent;
    Mgr mgr;
    int[] pol; // the policy values by type - 16
    Map<String, POAImpl> kids = new ConcurrentHashMap<>();
    Map<ByteBuffer, Servant> aom = new ConcurrentHashMap<>();
    AdapterActivator act;
    ServantManager sm;
    Servant def;
    long stamp = new Random().nextLong() | 1;
    java.util.List<com.ibm.rmi.ServiceContext> tags; // the IOR interceptors' components
    public Policy[] policies = {}; // as given to create_POA

    POAImpl(com.ibm.rmi.iiop.ORB orb, String name, POAImpl parent, POAManager m, int[] pol) {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.pol = pol;
        mgr = m == null ? new Mgr() : (Mgr) m;
        mgr.poas.add(this);
    }

    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        POAImpl r = new POAImpl(orb, "RootPOA", null, null, new int[] {0, 0, 0, 1, 0, 0, 0});
        r.tags = orb.getPortableInterceptorManager().establishComponents(new Policy[0]);
        ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).registerServerSubcontract(2, r);
        return r;
    }

    public void initializeTemplateProfile() { orb.getTransport().getServerIIOPProfile(); }

    /** Whether this thread is in a request to a POA of this process. */
    public static boolean inRequest() { return !CALLS.get().isEmpty(); }

    static void need(boolean ok) throws WrongPolicy { if (!ok) throw new WrongPolicy(); }

    static ByteBuffer k(byte[] id) { return ByteBuffer.wrap(id.clone()); }

    static synchronized byte[] newId() { return ByteBuffer.allocate(8).putLong(++seq).array(); }

    POAImpl root() { return parent == null ? this : parent.root(); }

    Servant bind(Servant s) { s._set_delegate(root()); return s; }

    // own key bytes: stamp (0 if PERSISTENT), POA names, id
    byte[] key(byte[] id) {
        var b = new ByteArrayOutputStream();
        try {
            var d = new DataOutputStream(b);
            d.writeLong(pol[1] == 1 ? 0 : root().stamp);
            path(d, 0);
            d.write(id);
        } catch (IOException e) {
            throw new INTERNAL();
        }
        return b.toByteArray();
    }

    void path(DataOutputStream d, int n) throws IOException {
        if (parent == null) d.writeByte(n);
        else {
            parent.path(d, n + 1);
            d.writeUTF(name);
        }
    }

    org.omg.CORBA.Object ref(byte[] id, Servant s) { return ref(id, s._all_interfaces(this, id)[0]); }

    org.omg.CORBA.Object ref(byte[] id, String type) {
        var p = orb.getTransport().getServerIIOPProfile().copy(new ObjectKey(2, key(id)));
        p.components.addAll(tags);
        return ref(new com.ibm.rmi.IOR(orb, type, p));
    }

    /** A local reference to an object of this ORB's POAs. */
    public org.omg.CORBA.Object ref(com.ibm.rmi.IOR ior) {
        var key = ior.getProfile().getObjectKeyObject();
        ObjectImpl o = ClientDelegate.object(orb, ior);
        POAImpl r = root();
        o._set_delegate(new ClientDelegate(orb, ior, null) {
            public boolean is_local(org.omg.CORBA.Object self) { return true; }

            public ServantObject servant_preinvoke(org.omg.CORBA.Object self, String op, Class t) {
                ServantObject so = new com.ibm.CORBA.iiop.ServantObject();
                try {
                    so.servant = r.enter(key, op);
                } catch (ForwardRequest e) {
                    return null;
                }
                if (so.servant instanceof javax.rmi.CORBA.Tie tie) so.servant = tie.getTarget();
                if (t == null || t.isInstance(so.servant)) return so;
                leave();
                return null;
            }

            public void servant_postinvoke(org.omg.CORBA.Object self, ServantObject so) { leave(); }
        });
        return o;
    }

    public POA create_POA(String n, POAManager m, Policy[] ps) throws AdapterAlreadyExists, InvalidPolicy {
        int[] v = {0, 0, 0, 1, 1, 0, 0};
        short[] at = new short[7];
        for (short i = 0; i < ps.length; i++)
            try {
                Pol p = (Pol) Proxy.getInvocationHandler(ps[i]);
                v[p.t - 16] = (int) p.val.getClass().getMethod("value").invoke(p.val);
                at[p.t - 16] = i;
            } catch (Exception e) {
                throw new InvalidPolicy(i);
            }
        int bad = v[4] == 0 && (v[3] == 0 || v[5] == 1) ? 4 : v[5] == 1 && v[6] == 0 ? 5 : v[6] == 1 && v[2] == 0 ? 6 : -1;
        if (bad >= 0) throw new InvalidPolicy(at[bad]);
        POAImpl c = new POAImpl(orb, n, this, m, v);
        c.tags = orb.getPortableInterceptorManager().establishComponents(ps);
        c.policies = ps;
        if (kids.putIfAbsent(n, c) != null) throw new AdapterAlreadyExists();
        return c;
    }

    public POA find_POA(String n, boolean activate) throws AdapterNonExistent {
        POAImpl c = kids.get(n);
        if (c == null && activate && act != null && act.unknown_adapter(this, n)) c = kids.get(n);
        if (c == null) throw new AdapterNonExistent();
        return c;
    }

    public void destroy(boolean e, boolean w) {
        mgr.complete(w, null);
        for (POA c : the_children())
            c.destroy(e, w);
        if (parent != null) parent.kids.remove(name);
        mgr.poas.remove(this);
        mgr.complete(false, null); // its held requests end
        clear(e);
    }

    void clear(boolean e) {
        for (ByteBuffer k : aom.keySet()) {
            Servant s = aom.remove(k);
            if (e && sm != null) ((ServantActivator) sm).etherealize(k.array(), this, s, true, aom.containsValue(s));
        }
    }

    record Pol(int t, java.lang.Object val) implements InvocationHandler {
        public java.lang.Object invoke(java.lang.Object p, Method m, java.lang.Object[] a) {
            return switch (m.getName()) {
                case "value" -> val;
                case "policy_type" -> t;
                case "copy" -> p;
                case "equals", "_is_equivalent" -> p == a[0];
                case "hashCode", "_hash" -> System.identityHashCode(p);
                case "toString" -> p.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(p));
                case "_is_a" -> a[0].equals("IDL:omg.org/PortableServer/" + p.getClass().getInterfaces()[0].getSimpleName() + ":1.0");
                case "_non_existent" -> false;
                default -> null;
            };
        }
    }

    static <T> T pol(Class<T> c, int t, java.lang.Object val) {
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, new Pol(t, val)));
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue v) { return pol(ThreadPolicy.class, 16, v); }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v) { return pol(LifespanPolicy.class, 17, v); }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v) {
        return pol(IdUniquenessPolicy.class, 18, v);
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v) {
        return pol(IdAssignmentPolicy.class, 19, v);
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v) {
        return pol(ImplicitActivationPolicy.class, 20, v);
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v) {
        return pol(ServantRetentionPolicy.class, 21, v);
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v) {
        return pol(RequestProcessingPolicy.class, 22, v);
    }

    public String the_name() { return name; }

    public POA the_parent() { return parent; }

    public POA[] the_children() { return kids.values().toArray(new POA[0]); }

    public POAManager the_POAManager() { return mgr; }

    public AdapterActivator the_activator() { return act; }

    public void the_activator(AdapterActivator a) { act = a; }

    public ServantManager get_servant_manager() throws WrongPolicy {
        need(pol[6] == 2);
        return sm;
    }

    public void set_servant_manager(ServantManager m) throws WrongPolicy {
        need(pol[6] == 2);
        sm = m;
    }

    public Servant get_servant() throws NoServant, WrongPolicy {
        need(pol[6] == 1);
        if (def == null) throw new NoServant();
        return def;
    }

    public void set_servant(Servant s) throws WrongPolicy {
        need(pol[6] == 1);
        def = bind(s);
    }

    byte[] add(Servant s) {
        byte[] id = newId();
        aom.put(k(id), bind(s));
        return id;
    }

    public synchronized byte[] activate_object(Servant s) throws ServantAlreadyActive, WrongPolicy {
        need(pol[3] == 1 && pol[5] == 0);
        if (pol[2] == 0 && aom.containsValue(s)) throw new ServantAlreadyActive();
        return add(s);
    }

    public synchronized void activate_object_with_id(byte[] id, Servant s)
            throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy {
        need(pol[5] == 0);
        if (aom.containsKey(k(id))) throw new ObjectAlreadyActive();
        if (pol[2] == 0 && aom.containsValue(s)) throw new ServantAlreadyActive();
        aom.put(k(id), bind(s));
    }

    public void deactivate_object(byte[] id) throws ObjectNotActive, WrongPolicy {
        need(pol[5] == 0);
        Servant s = aom.remove(k(id));
        if (s == null) throw new ObjectNotActive();
        if (sm != null) ((ServantActivator) sm).etherealize(id, this, s, false, aom.containsValue(s));
    }

    public org.omg.CORBA.Object create_reference(String type) throws WrongPolicy {
        need(pol[3] == 1);
        return ref(newId(), type);
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] id, String type) { return ref(id, type); }

    synchronized byte[] sid(Servant s) throws ServantNotActive {
        if (pol[5] == 0 && pol[2] == 0)
            for (Map.Entry<ByteBuffer, Servant> e : aom.entrySet())
                if (e.getValue() == s) return e.getKey().array();
        if (pol[4] == 0) return add(s);
        C c = CALLS.get().peek();
        if (c != null && c.p == this && c.s == s) return c.id;
        throw new ServantNotActive();
    }

    public byte[] servant_to_id(Servant s) throws ServantNotActive, WrongPolicy {
        need(pol[6] == 1 || pol[5] == 0 && (pol[2] == 0 || pol[4] == 0));
        return sid(s);
    }

    public org.omg.CORBA.Object servant_to_reference(Servant s) throws ServantNotActive, WrongPolicy {
        need(pol[5] == 0 && (pol[2] == 0 || pol[4] == 0));
        return ref(sid(s), s);
    }

    public Servant reference_to_servant(org.omg.CORBA.Object r) throws ObjectNotActive, WrongPolicy, WrongAdapter {
        return id_to_servant(reference_to_id(r));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object r) throws WrongAdapter {
        byte[] pre = id();
        try {
            ObjectKey k = orb.objectToIOR(r).getProfile().getObjectKeyObject();
            byte[] b = k.getOwnBytes();
            if (k.getSubcontractId() == 2 && Arrays.equals(b, 0, pre.length, pre, 0, pre.length))
                return Arrays.copyOfRange(b, pre.length, b.length);
        } catch (RuntimeException e) {
        }
        throw new WrongAdapter();
    }

    public Servant id_to_servant(byte[] id) throws ObjectNotActive, WrongPolicy {
        need(pol[5] == 0 || pol[6] == 1);
        Servant s = aom.get(k(id));
        if (s == null && (s = def) == null) throw new ObjectNotActive();
        return s;
    }

    public org.omg.CORBA.Object id_to_reference(byte[] id) throws ObjectNotActive, WrongPolicy {
        need(pol[5] == 0);
        Servant s = aom.get(k(id));
        if (s == null) throw new ObjectNotActive();
        return ref(id, s);
    }

    public byte[] id() { return key(new byte[0]); }

    Servant enter(ObjectKey key, String op) throws ForwardRequest {
        C c = locate(key);
        if (op == null) return null;
        c.p.mgr.enter(c.p);
        try {
            return c.p.enter(c.id, op);
        } catch (ForwardRequest | RuntimeException e) {
            c.p.mgr.leave();
            throw e;
        }
    }

    C locate(ObjectKey key) {
        POAImpl p = this;
        byte[] id;
        try {
            var d = new DataInputStream(new ByteArrayInputStream(key.getOwnBytes()));
            long st = d.readLong();
            for (int n = d.readByte(); n-- > 0;)
                p = (POAImpl) p.find_POA(d.readUTF(), true);
            id = d.readAllBytes();
            if (st != (p.pol[1] == 1 ? 0 : stamp)) throw new IOException();
        } catch (IOException | AdapterNonExistent e) {
            throw new OBJECT_NOT_EXIST();
        }
        return new C(p, id, null, null, null);
    }

    Servant enter(byte[] id, String op) throws ForwardRequest {
        var ck = new CookieHolder();
        Servant s = aom.get(k(id));
        if (s == null && sm != null && pol[5] == 1) s = ((ServantLocator) sm).preinvoke(id, this, op, ck);
        else if (s == null && sm != null)
            synchronized (this) {
                if ((s = aom.get(k(id))) == null && (s = ((ServantActivator) sm).incarnate(id, this)) != null)
                    aom.put(k(id), s);
            }
        if (s == null && (s = def) == null) throw pol[6] == 0 ? new OBJECT_NOT_EXIST() : new OBJ_ADAPTER();
        CALLS.get().push(new C(this, id, s, op, ck));
        return bind(s);
    }

    static void leave() {
        C c = CALLS.get().pop();
        c.p.mgr.leave();
        if (c.p.sm != null && c.p.pol[5] == 1) ((ServantLocator) c.p.sm).postinvoke(c.id, c.p, c.op, c.ck.value, c.s);
    }

    public OutputStream dispatch(ObjectKey key, String op, InputStream in, ResponseHandler rh) throws ForwardRequest {
        Servant s = enter(key, op);
        if (s == null) return null;
        try {
            C c = CALLS.get().peek();
            orb.getPortableInterceptorManager().receiveRequest(rh, s, c.id, c.p.id(), c.p);
            if (s instanceof DynamicImplementation dynamic && !op.equals("_is_a") && !op.equals("_non_existent"))
                return invoke(dynamic, op, in, rh);
            if (!op.equals("_is_a") && !op.equals("_non_existent")) return ((InvokeHandler) s)._invoke(op, in, rh);
            OutputStream out = rh.createReply();
            out.write_boolean(op.equals("_is_a") ? s._is_a(in.read_string()) : s._non_existent());
            return out;
        } finally {
            leave();
        }
    }

    /** Serves a DSI servant: set_result or set_exception writes the reply, then the out and inout values follow a result. */
    static OutputStream invoke(DynamicImplementation servant, String op, InputStream in, ResponseHandler rh) {
        var request = new ServerRequest() {
            com.ibm.rmi.corba.NVListImpl arguments;
            OutputStream reply;

            public String operation() { return op; }

            public void arguments(NVList list) { (arguments = (com.ibm.rmi.corba.NVListImpl) list).copy(ARG_IN.value, in, null); }

            public void set_result(Any result) { result.write_value(reply = rh.createReply()); }

            public void set_exception(Any exception) {
                arguments = null;
                exception.write_value(reply = rh.createExceptionReply());
            }

            public Context ctx() { throw new NO_IMPLEMENT(); }
        };
        servant.invoke(request);
        if (request.reply == null) request.reply = rh.createReply();
        if (request.arguments != null) request.arguments.copy(ARG_OUT.value, null, request.reply);
        return request.reply;
    }

    public void createObjref(UserKey k, org.omg.CORBA.Object o, Profile p) { throw new NO_IMPLEMENT(); }

    public void destroyObjref(org.omg.CORBA.Object o) {
        C c = locate(orb.objectToIOR(o).getProfile().getObjectKeyObject());
        try {
            c.p.deactivate_object(c.id);
        } catch (UserException e) {
            // not active, as for an object never connected
        }
    }

    C in(Servant s) {
        C c = CALLS.get().peek();
        if (c == null || c.s != s) c = held(s);
        if (c == null) throw new OBJ_ADAPTER();
        return c;
    }

    /** Where s is active in this POA or below, or null. */
    C held(Servant s) {
        for (Map.Entry<ByteBuffer, Servant> e : aom.entrySet())
            if (e.getValue() == s) return new C(this, e.getKey().array(), s, null, null);
        for (POAImpl p : kids.values())
            if (p.held(s) != null) return p.held(s);
        return null;
    }

    public org.omg.CORBA.ORB orb(Servant s) { return orb; }

    public org.omg.CORBA.Object this_object(Servant s) {
        C c = CALLS.get().peek();
        try {
            return c != null && c.s == s ? c.p.ref(c.id, s) : s._default_POA().servant_to_reference(s);
        } catch (UserException e) {
            throw new OBJ_ADAPTER(e.toString());
        }
    }

    public POA poa(Servant s) { return in(s).p; }

    public byte[] object_id(Servant s) { return in(s).id; }

    public POA default_POA(Servant s) { return this; }

    public boolean is_a(Servant s, String id) {
        return ServerDelegate.isA(s._all_interfaces(this, null), id);
    }

    public boolean non_existent(Servant s) { return false; }

    public org.omg.CORBA.Object get_interface_def(Servant s) { throw new NO_IMPLEMENT(); }

    static class Mgr extends LocalObject implements POAManager {
        State st = State.HOLDING;
        Set<POAImpl> poas = ConcurrentHashMap.newKeySet();
        int calls; // requests in progress

        synchronized void set(State s, boolean w) throws AdapterInactive {
            if (st == State.INACTIVE) throw new AdapterInactive();
            complete(w, s);
        }

        /** Sets the state (null keeps it); with w, then waits for the requests in progress. */
        synchronized void complete(boolean w, State s) {
            for (C c : CALLS.get())
                if (w && c.p.mgr == this) throw new BAD_INV_ORDER(WOULD_DEADLOCK, CompletionStatus.COMPLETED_NO);
            st = s == null ? st : s;
            notifyAll();
            try {
                while (w && calls > 0)
                    wait();
            } catch (InterruptedException e) {
            }
        }

        public void activate() throws AdapterInactive { set(State.ACTIVE, false); }

        public void hold_requests(boolean w) throws AdapterInactive { set(State.HOLDING, w); }

        public void discard_requests(boolean w) throws AdapterInactive { set(State.DISCARDING, w); }

        public void deactivate(boolean e, boolean w) throws AdapterInactive {
            set(State.INACTIVE, w);
            for (POAImpl p : poas)
                if (e && p.sm != null) p.clear(true);
        }

        public synchronized State get_state() { return st; }

        /** Waits while holding requests for poa (not once it is destroyed), then lets a request in. */
        synchronized void enter(POAImpl poa) {
            try {
                while (st == State.HOLDING && poas.contains(poa))
                    wait();
            } catch (InterruptedException e) {
            }
            if (st != State.ACTIVE) throw st == State.INACTIVE ? new OBJ_ADAPTER() : new TRANSIENT();
            calls++;
        }

        synchronized void leave() {
            calls--;
            notifyAll();
        }
    }
}
