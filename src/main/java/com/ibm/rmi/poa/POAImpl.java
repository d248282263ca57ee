/*
 * Implements a tree of POAs, each with its policy values, an active object map, named children and
 * a POAManager it may share with other POAs. A reference's object key holds the root's stamp, the
 * POA path and the object id. The root is registered as server subcontract 2: it decodes that key
 * in locate, walks down find_POA and picks a servant from the map, the servant manager or the
 * default servant. Each successful enter pushes a Call on this thread's CALLS stack and counts it
 * in the manager, and each path that entered must call leave exactly once. Servants get the root
 * as their delegate, so object_id, poa and this_object resolve through that stack.
 */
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
    /**
     * Starts at the start time in milliseconds shifted left 20 bits, which leaves 2^20 ids per
     * millisecond before the ranges of two starts overlap; newId increments it under the class
     * lock.
     */
    static long seq = System.currentTimeMillis() << 20;
    public static final int WOULD_DEADLOCK = OMGVMCID.value | 3; // of BAD_INV_ORDER
    /**
     * locate fills only poa and id, held adds the servant, and enter fills every field.
     */
    record Call(POAImpl poa, byte[] id, Servant servant, String operation, CookieHolder cookie) {}

    /**
     * This thread's stack of POA calls in progress, so nested local calls push on top of outer
     * ones.
     */
    static final ThreadLocal<ArrayDeque<Call>> CALLS = ThreadLocal.withInitial(ArrayDeque::new);
    com.ibm.rmi.iiop.ORB orb;
    String name;
    POAImpl parent;
    POAManagerImpl mgr;
    /**
     * Index 0 is thread, 1 lifespan, 2 id uniqueness, 3 id assignment, 4 implicit activation, 5
     * servant retention and 6 request processing, each holding the standard value();
     * policyValues[5] == 1, for example, is NON_RETAIN.
     */
    int[] policyValues; // by policy type - 16
    Map<String, POAImpl> children = new ConcurrentHashMap<>();
    /**
     * ByteBuffer keys compare ids by content, which a byte[] key would not.
     */
    Map<ByteBuffer, Servant> activeObjects = new ConcurrentHashMap<>();
    AdapterActivator activator;
    ServantManager servantManager;
    Servant defaultServant;
    /**
     * Or-ing in 1 keeps a transient stamp nonzero, so it never equals the 0 written for persistent
     * keys; a random value makes keys from an earlier root fail the check in locate.
     */
    long stamp = new Random().nextLong() | 1;
    java.util.List<com.ibm.rmi.ServiceContext> tags; // the IOR interceptors' components
    public Policy[] policies; // as given to create_POA

    POAImpl(com.ibm.rmi.iiop.ORB orb, String name, POAImpl parent, POAManager m, int[] policyValues, Policy[] ps) {
        this.orb = orb;
        this.name = name;
        this.parent = parent;
        this.policyValues = policyValues;
        policies = ps;
        // Asks the IOR interceptors for their components once, and every reference from this POA
        // then carries them.
        tags = orb.getPortableInterceptorManager().establishComponents(ps);
        // Without a given manager, the POA gets a new one, which starts in HOLDING. Registration
        // in poas is what keeps enter's callers waiting while requests are held.
        mgr = m == null ? new POAManagerImpl() : (POAManagerImpl) m;
        mgr.poas.add(this);
    }

    public static POAImpl createRootPOA(com.ibm.rmi.iiop.ORB orb) {
        // ORB_CTRL_MODEL, TRANSIENT, UNIQUE_ID, SYSTEM_ID, IMPLICIT_ACTIVATION, RETAIN,
        // USE_ACTIVE_OBJECT_MAP_ONLY.
        POAImpl r = new POAImpl(orb, "RootPOA", null, null, new int[] {0, 0, 0, 1, 0, 0, 0}, new Policy[0]);
        ((com.ibm.rmi.SubcontractRegistry) orb.getSubcontractRegistry()).registerServerSubcontract(2, r);
        return r;
    }

    public void initializeTemplateProfile() { orb.getTransport().getServerIIOPProfile(); }

    /**
     * True while this thread is inside any dispatch or local call that entered a POA.
     */
    public static boolean inRequest() { return !CALLS.get().isEmpty(); }

    static void need(boolean ok) throws WrongPolicy { if (!ok) throw new WrongPolicy(); }

    /**
     * The clone means later changes to the caller's array cannot alter a key already stored in the
     * map.
     */
    static ByteBuffer mapKey(byte[] id) { return ByteBuffer.wrap(id.clone()); }

    static synchronized byte[] newId() { return ByteBuffer.allocate(8).putLong(++seq).array(); }

    POAImpl root() { return parent == null ? this : parent.root(); }

    /**
     * The root as delegate routes the servant's own calls, such as _this_object and _object_id, to
     * the methods at the end of this class.
     */
    Servant bind(Servant s) { s._set_delegate(root()); return s; }

    // own key bytes: stamp (0 if PERSISTENT), POA names, id
    byte[] key(byte[] id) {
        // Example: object id X in POA b under a under the root gives the stamp's 8 bytes, then
        // byte 2, UTF "a", UTF "b", and finally X.
        var b = new ByteArrayOutputStream();
        try {
            var d = new DataOutputStream(b);
            d.writeLong(policyValues[1] == 1 ? 0 : root().stamp);
            path(d, 0);
            d.write(id);
        } catch (IOException e) {
            throw new INTERNAL();
        }
        return b.toByteArray();
    }

    void path(DataOutputStream d, int n) throws IOException {
        // Recursion reaches the root first, which writes the depth; each POA on the way back then
        // writes its own name, so the names come out root-side first.
        if (parent == null) d.writeByte(n);
        else {
            parent.path(d, n + 1);
            d.writeUTF(name);
        }
    }

    /**
     * The reference's type is the servant's first interface in this POA for this id.
     */
    org.omg.CORBA.Object ref(byte[] id, Servant s) { return ref(id, s._all_interfaces(this, id)[0]); }

    org.omg.CORBA.Object ref(byte[] id, String type) {
        // Copies the transport's server profile with a subcontract 2 key, so dispatch for the
        // reference returns to the root.
        var p = orb.getTransport().getServerIIOPProfile().copy(new ObjectKey(2, key(id)));
        p.components.addAll(tags);
        return ref(new com.ibm.rmi.IOR(orb, type, p));
    }

    /** A local reference to an object of this ORB's POAs. */
    public org.omg.CORBA.Object ref(com.ibm.rmi.IOR ior) {
        var key = ior.getProfile().getObjectKeyObject();
        ObjectImpl o = ClientDelegate.object(orb, ior);
        POAImpl r = root();
        // Delegate that serves calls in the same process through the root. Every successful
        // servant_preinvoke is matched by the leave in servant_postinvoke.
        o._set_delegate(new ClientDelegate(orb, ior, null) {
            public boolean is_local(org.omg.CORBA.Object self) { return true; }

            public ServantObject servant_preinvoke(org.omg.CORBA.Object self, String op, Class t) {
                ServantObject so = new com.ibm.CORBA.iiop.ServantObject();
                try {
                    // On ForwardRequest, nothing has been entered, so null is returned without a
                    // leave.
                    so.servant = r.enter(key, op);
                } catch (ForwardRequest e) {
                    return null;
                }
                // For an RMI-IIOP tie, the caller gets the tie's target object.
                if (so.servant instanceof javax.rmi.CORBA.Tie tie) so.servant = tie.getTarget();
                if (t == null || t.isInstance(so.servant)) return so;
                // enter pushed a Call and counted the call, so a type mismatch must leave before
                // returning null.
                leave();
                return null;
            }

            public void servant_postinvoke(org.omg.CORBA.Object self, ServantObject so) { leave(); }
        });
        return o;
    }

    public POA create_POA(String n, POAManager m, Policy[] ps) throws AdapterAlreadyExists, InvalidPolicy {
        // Defaults differ from the root's only in NO_IMPLICIT_ACTIVATION; a given policy
        // overwrites the slot of its type.
        int[] v = {0, 0, 0, 1, 1, 0, 0};
        short[] at = new short[7];
        for (short i = 0; i < ps.length; i++)
            try {
                // Only proxies made by policy() have a PolicyHandler. Any other object, or a type
                // outside 16 to 22, fails and becomes InvalidPolicy with that index.
                PolicyHandler p = (PolicyHandler) Proxy.getInvocationHandler(ps[i]);
                v[p.type - 16] = (int) p.value.getClass().getMethod("value").invoke(p.value);
                // Remembers where each type came from in ps, so the error can name it; a type that
                // was not given stays at index 0.
                at[p.type - 16] = i;
            } catch (Exception e) {
                throw new InvalidPolicy(i);
            }
        // The bad combinations are IMPLICIT_ACTIVATION with USER_ID or NON_RETAIN, NON_RETAIN with
        // USE_ACTIVE_OBJECT_MAP_ONLY, and USE_DEFAULT_SERVANT with UNIQUE_ID. For example,
        // [USER_ID, IMPLICIT_ACTIVATION] gives bad 4 and InvalidPolicy(1).
        int bad = v[4] == 0 && (v[3] == 0 || v[5] == 1) ? 4 : v[5] == 1 && v[6] == 0 ? 5 : v[6] == 1 && v[2] == 0 ? 6 : -1;
        if (bad >= 0) throw new InvalidPolicy(at[bad]);
        POAImpl c = new POAImpl(orb, n, this, m, v, ps);
        // putIfAbsent makes the name check and the insert one atomic step.
        if (children.putIfAbsent(n, c) != null) throw new AdapterAlreadyExists();
        return c;
    }

    public POA find_POA(String n, boolean activate) throws AdapterNonExistent {
        POAImpl c = children.get(n);
        // The activator must itself create the child under this POA; the map is then read again.
        if (c == null && activate && activator != null && activator.unknown_adapter(this, n)) c = children.get(n);
        if (c == null) throw new AdapterNonExistent();
        return c;
    }

    public void destroy(boolean e, boolean w) {
        // Waits first (if w) for calls in progress without changing state, then destroys children
        // depth first before unlinking this POA.
        mgr.complete(w, null);
        for (POA c : the_children())
            c.destroy(e, w);
        if (parent != null) parent.children.remove(name);
        mgr.poas.remove(this);
        mgr.complete(false, null); // its held requests end
        clear(e);
    }

    void clear(boolean e) {
        for (ByteBuffer k : activeObjects.keySet()) {
            // The last etherealize argument tells whether the servant is still active under
            // another id after this removal.
            Servant s = activeObjects.remove(k);
            if (e && servantManager != null)
                ((ServantActivator) servantManager).etherealize(k.array(), this, s, true, activeObjects.containsValue(s));
        }
    }

    /**
     * Behaves as every standard policy interface: equality and hash are by identity, copy returns
     * the same proxy, and any method not listed returns null.
     */
    record PolicyHandler(int type, java.lang.Object value) implements InvocationHandler {
        public java.lang.Object invoke(java.lang.Object p, Method m, java.lang.Object[] a) {
            return switch (m.getName()) {
                case "value" -> value;
                case "policy_type" -> type;
                case "copy" -> p;
                case "equals", "_is_equivalent" -> p == a[0];
                case "hashCode", "_hash" -> System.identityHashCode(p);
                case "toString" -> p.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(p));
                // Example: a LifespanPolicy proxy is a
                // "IDL:omg.org/PortableServer/LifespanPolicy:1.0".
                case "_is_a" -> a[0].equals("IDL:omg.org/PortableServer/" + p.getClass().getInterfaces()[0].getSimpleName() + ":1.0");
                case "_non_existent" -> false;
                default -> null;
            };
        }
    }

    static <T> T policy(Class<T> c, int type, java.lang.Object value) {
        // The type numbers 16 to 22 used by the factories below map to policyValues index type -
        // 16.
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, new PolicyHandler(type, value)));
    }

    public ThreadPolicy create_thread_policy(ThreadPolicyValue v) { return policy(ThreadPolicy.class, 16, v); }

    public LifespanPolicy create_lifespan_policy(LifespanPolicyValue v) { return policy(LifespanPolicy.class, 17, v); }

    public IdUniquenessPolicy create_id_uniqueness_policy(IdUniquenessPolicyValue v) {
        return policy(IdUniquenessPolicy.class, 18, v);
    }

    public IdAssignmentPolicy create_id_assignment_policy(IdAssignmentPolicyValue v) {
        return policy(IdAssignmentPolicy.class, 19, v);
    }

    public ImplicitActivationPolicy create_implicit_activation_policy(ImplicitActivationPolicyValue v) {
        return policy(ImplicitActivationPolicy.class, 20, v);
    }

    public ServantRetentionPolicy create_servant_retention_policy(ServantRetentionPolicyValue v) {
        return policy(ServantRetentionPolicy.class, 21, v);
    }

    public RequestProcessingPolicy create_request_processing_policy(RequestProcessingPolicyValue v) {
        return policy(RequestProcessingPolicy.class, 22, v);
    }

    public String the_name() { return name; }

    public POA the_parent() { return parent; }

    public POA[] the_children() { return children.values().toArray(new POA[0]); }

    public POAManager the_POAManager() { return mgr; }

    public AdapterActivator the_activator() { return activator; }

    public void the_activator(AdapterActivator a) { activator = a; }

    public ServantManager get_servant_manager() throws WrongPolicy {
        // Only with USE_SERVANT_MANAGER, value 2; get_servant and set_servant need
        // USE_DEFAULT_SERVANT, value 1.
        need(policyValues[6] == 2);
        return servantManager;
    }

    public void set_servant_manager(ServantManager m) throws WrongPolicy {
        need(policyValues[6] == 2);
        servantManager = m;
    }

    public Servant get_servant() throws NoServant, WrongPolicy {
        need(policyValues[6] == 1);
        if (defaultServant == null) throw new NoServant();
        return defaultServant;
    }

    public void set_servant(Servant s) throws WrongPolicy {
        need(policyValues[6] == 1);
        defaultServant = bind(s);
    }

    byte[] add(Servant s) {
        byte[] id = newId();
        activeObjects.put(mapKey(id), bind(s));
        return id;
    }

    public synchronized byte[] activate_object(Servant s) throws ServantAlreadyActive, WrongPolicy {
        // Needs SYSTEM_ID and RETAIN. The method is synchronized, so the UNIQUE_ID check and the
        // insert act as one step.
        need(policyValues[3] == 1 && policyValues[5] == 0);
        if (policyValues[2] == 0 && activeObjects.containsValue(s)) throw new ServantAlreadyActive();
        return add(s);
    }

    public synchronized void activate_object_with_id(byte[] id, Servant s)
            throws ServantAlreadyActive, ObjectAlreadyActive, WrongPolicy {
        need(policyValues[5] == 0);
        if (activeObjects.containsKey(mapKey(id))) throw new ObjectAlreadyActive();
        if (policyValues[2] == 0 && activeObjects.containsValue(s)) throw new ServantAlreadyActive();
        activeObjects.put(mapKey(id), bind(s));
    }

    public void deactivate_object(byte[] id) throws ObjectNotActive, WrongPolicy {
        need(policyValues[5] == 0);
        Servant s = activeObjects.remove(mapKey(id));
        if (s == null) throw new ObjectNotActive();
        if (servantManager != null)
            ((ServantActivator) servantManager).etherealize(id, this, s, false, activeObjects.containsValue(s));
    }

    public org.omg.CORBA.Object create_reference(String type) throws WrongPolicy {
        need(policyValues[3] == 1);
        return ref(newId(), type);
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] id, String type) { return ref(id, type); }

    /**
     * RETAIN with UNIQUE_ID gives the servant's existing id; otherwise IMPLICIT_ACTIVATION
     * activates it under a new id; otherwise the id of the current call in this POA on that same
     * servant; otherwise ServantNotActive.
     */
    synchronized byte[] servantId(Servant s) throws ServantNotActive {
        if (policyValues[5] == 0 && policyValues[2] == 0)
            for (Map.Entry<ByteBuffer, Servant> e : activeObjects.entrySet())
                if (e.getValue() == s) return e.getKey().array();
        if (policyValues[4] == 0) return add(s);
        Call c = CALLS.get().peek();
        if (c != null && c.poa == this && c.servant == s) return c.id;
        throw new ServantNotActive();
    }

    public byte[] servant_to_id(Servant s) throws ServantNotActive, WrongPolicy {
        need(policyValues[6] == 1 || policyValues[5] == 0 && (policyValues[2] == 0 || policyValues[4] == 0));
        return servantId(s);
    }

    public org.omg.CORBA.Object servant_to_reference(Servant s) throws ServantNotActive, WrongPolicy {
        need(policyValues[5] == 0 && (policyValues[2] == 0 || policyValues[4] == 0));
        return ref(servantId(s), s);
    }

    public Servant reference_to_servant(org.omg.CORBA.Object r) throws ObjectNotActive, WrongPolicy, WrongAdapter {
        return id_to_servant(reference_to_id(r));
    }

    public byte[] reference_to_id(org.omg.CORBA.Object r) throws WrongAdapter {
        // The key of an empty id is this POA's prefix of stamp and path; what follows it in a
        // matching key is the object id.
        byte[] pre = id();
        try {
            ObjectKey k = orb.objectToIOR(r).getProfile().getObjectKeyObject();
            byte[] b = k.getOwnBytes();
            // Any runtime failure, including a key shorter than the prefix, falls through to
            // WrongAdapter.
            if (k.getSubcontractId() == 2 && Arrays.equals(b, 0, pre.length, pre, 0, pre.length))
                return Arrays.copyOfRange(b, pre.length, b.length);
        } catch (RuntimeException e) {
        }
        throw new WrongAdapter();
    }

    public Servant id_to_servant(byte[] id) throws ObjectNotActive, WrongPolicy {
        // Without RETAIN this needs USE_DEFAULT_SERVANT. An id that is not in the map gets the
        // default servant.
        need(policyValues[5] == 0 || policyValues[6] == 1);
        Servant s = activeObjects.get(mapKey(id));
        if (s == null && (s = defaultServant) == null) throw new ObjectNotActive();
        return s;
    }

    public org.omg.CORBA.Object id_to_reference(byte[] id) throws ObjectNotActive, WrongPolicy {
        need(policyValues[5] == 0);
        Servant s = activeObjects.get(mapKey(id));
        if (s == null) throw new ObjectNotActive();
        return ref(id, s);
    }

    public byte[] id() { return key(new byte[0]); }

    Servant enter(ObjectKey key, String op) throws ForwardRequest {
        Call c = locate(key);
        // With no operation, the key is only located, and nothing is counted or pushed, so no
        // leave must follow.
        if (op == null) return null;
        c.poa.mgr.enter(c.poa);
        try {
            return c.poa.enter(c.id, op);
        } catch (ForwardRequest | RuntimeException e) {
            // The inner enter pushes no Call when it fails, so the manager's count is undone here
            // because leave will not run.
            c.poa.mgr.leave();
            throw e;
        }
    }

    /**
     * Called on the root. It reads the stamp, the depth byte and that many names, activating
     * missing POAs on the way; the rest is the object id.
     */
    Call locate(ObjectKey key) {
        POAImpl p = this;
        byte[] id;
        try {
            var d = new DataInputStream(new ByteArrayInputStream(key.getOwnBytes()));
            long keyStamp = d.readLong();
            for (int n = d.readByte(); n-- > 0;)
                p = (POAImpl) p.find_POA(d.readUTF(), true);
            id = d.readAllBytes();
            // Persistent POAs expect 0, and transient ones this root's stamp; any mismatch or an
            // unreadable key becomes OBJECT_NOT_EXIST.
            if (keyStamp != (p.policyValues[1] == 1 ? 0 : stamp)) throw new IOException();
        } catch (IOException | AdapterNonExistent e) {
            throw new OBJECT_NOT_EXIST();
        }
        return new Call(p, id, null, null, null);
    }

    Servant enter(byte[] id, String op) throws ForwardRequest {
        var ck = new CookieHolder();
        Servant s = activeObjects.get(mapKey(id));
        // With NON_RETAIN, a ServantLocator supplies the servant for this call only, and the
        // cookie is kept for postinvoke.
        if (s == null && servantManager != null && policyValues[5] == 1)
            s = ((ServantLocator) servantManager).preinvoke(id, this, op, ck);
        else if (s == null && servantManager != null)
            synchronized (this) {
                // Checks again under the lock, so concurrent calls for one id incarnate it once
                // and share the stored servant.
                if ((s = activeObjects.get(mapKey(id))) == null
                    && (s = ((ServantActivator) servantManager).incarnate(id, this)) != null)
                    activeObjects.put(mapKey(id), s);
            }
        // With USE_ACTIVE_OBJECT_MAP_ONLY a missing servant is OBJECT_NOT_EXIST; with a default
        // servant or servant manager it is OBJ_ADAPTER.
        if (s == null && (s = defaultServant) == null) throw policyValues[6] == 0 ? new OBJECT_NOT_EXIST() : new OBJ_ADAPTER();
        // The push comes only after a servant is found, so a failed enter leaves the stack
        // unchanged.
        CALLS.get().push(new Call(this, id, s, op, ck));
        return bind(s);
    }

    static void leave() {
        // Pops this thread's innermost call, releases the manager count it took, and for a
        // ServantLocator hands back the cookie from preinvoke.
        Call c = CALLS.get().pop();
        c.poa.mgr.leave();
        if (c.poa.servantManager != null && c.poa.policyValues[5] == 1)
            ((ServantLocator) c.poa.servantManager).postinvoke(c.id, c.poa, c.operation, c.cookie.value, c.servant);
    }

    public OutputStream dispatch(ObjectKey key, String op, InputStream in, ResponseHandler rh) throws ForwardRequest {
        Servant s = enter(key, op);
        // No operation means the key was only located, so there is no reply and no leave.
        if (s == null) return null;
        try {
            Call c = CALLS.get().peek();
            orb.getPortableInterceptorManager().receiveRequest(rh, s, c.id, c.poa);
            // _is_a and _non_existent are answered by the servant itself and return a boolean
            // reply.
            if (op.equals("_is_a") || op.equals("_non_existent")) {
                OutputStream out = rh.createReply();
                out.write_boolean(op.equals("_is_a") ? s._is_a(in.read_string()) : s._non_existent());
                return out;
            }
            if (s instanceof DynamicImplementation dynamic) return invoke(dynamic, op, in, rh);
            return ((InvokeHandler) s)._invoke(op, in, rh);
        } finally {
            // Runs on every exit, so the call stack and manager count are restored even when the
            // servant throws.
            leave();
        }
    }

    /** Serves a DSI servant: set_result or set_exception writes the reply, then the out and inout values follow a result. */
    static OutputStream invoke(DynamicImplementation servant, String op, InputStream in, ResponseHandler rh) {
        var request = new ServerRequest() {
            com.ibm.rmi.corba.NVListImpl arguments;
            OutputStream reply;

            public String operation() { return op; }

            // Fills the servant's list from the request stream, passing ARG_IN, and keeps the list
            // so the out values can be written after the result.
            public void arguments(NVList list) { (arguments = (com.ibm.rmi.corba.NVListImpl) list).copy(ARG_IN.value, in, null); }

            public void set_result(Any result) { result.write_value(reply = rh.createReply()); }

            public void set_exception(Any exception) {
                // Dropping the list means no out values are written after an exception reply.
                arguments = null;
                exception.write_value(reply = rh.createExceptionReply());
            }

            public Context ctx() { throw new NO_IMPLEMENT(); }
        };
        servant.invoke(request);
        // A servant that sets neither result nor exception still gets an empty normal reply.
        if (request.reply == null) request.reply = rh.createReply();
        if (request.arguments != null) request.arguments.copy(ARG_OUT.value, null, request.reply);
        return request.reply;
    }

    public void createObjref(UserKey k, org.omg.CORBA.Object o, Profile p) { throw new NO_IMPLEMENT(); }

    public void destroyObjref(org.omg.CORBA.Object o) {
        // Both ObjectNotActive and WrongPolicy are ignored.
        Call c = locate(orb.objectToIOR(o).getProfile().getObjectKeyObject());
        try {
            c.poa.deactivate_object(c.id);
        } catch (UserException e) {
            // not active, as for an object never connected
        }
    }

    Call callFor(Servant s) {
        // The current call is used only when it is for this servant; otherwise the active maps
        // from this POA down are searched, and OBJ_ADAPTER is thrown if that finds nothing.
        Call c = CALLS.get().peek();
        if (c == null || c.servant != s) c = held(s);
        if (c == null) throw new OBJ_ADAPTER();
        return c;
    }

    /** Where s is active in this POA or below, or null. */
    Call held(Servant s) {
        // Depth first: this POA's map, then each child's subtree in turn.
        for (Map.Entry<ByteBuffer, Servant> e : activeObjects.entrySet())
            if (e.getValue() == s) return new Call(this, e.getKey().array(), s, null, null);
        for (POAImpl p : children.values()) {
            Call c = p.held(s);
            if (c != null) return c;
        }
        return null;
    }

    public org.omg.CORBA.ORB orb(Servant s) { return orb; }

    public org.omg.CORBA.Object this_object(Servant s) {
        Call c = CALLS.get().peek();
        try {
            // Inside a call on this servant, the reference uses that call's POA and id; otherwise
            // servant_to_reference on the servant's default POA may activate it implicitly.
            return c != null && c.servant == s ? c.poa.ref(c.id, s) : s._default_POA().servant_to_reference(s);
        } catch (UserException e) {
            throw new OBJ_ADAPTER(e.toString());
        }
    }

    public POA poa(Servant s) { return callFor(s).poa; }

    public byte[] object_id(Servant s) { return callFor(s).id; }

    public POA default_POA(Servant s) { return this; }

    public boolean is_a(Servant s, String id) {
        return ServerDelegate.isA(s._all_interfaces(this, null), id);
    }

    public boolean non_existent(Servant s) { return false; }

    public org.omg.CORBA.Object get_interface_def(Servant s) { throw new NO_IMPLEMENT(); }

    /**
     * Starts in HOLDING, so the POAs it manages accept no calls until activate is called. INACTIVE
     * is final.
     */
    static class POAManagerImpl extends LocalObject implements POAManager {
        State state = State.HOLDING;
        Set<POAImpl> poas = ConcurrentHashMap.newKeySet();
        /**
         * Calls counted by enter and released by leave; complete waits for this count to reach 0.
         */
        int calls; // requests in progress

        synchronized void set(State s, boolean w) throws AdapterInactive {
            // Once inactive, every further state change throws AdapterInactive.
            if (state == State.INACTIVE) throw new AdapterInactive();
            complete(w, s);
        }

        /** Sets the state (null keeps it); with w, then waits for the requests in progress. */
        synchronized void complete(boolean w, State s) {
            // A thread inside a call on one of this manager's POAs would wait for itself, so
            // waiting is refused with BAD_INV_ORDER instead.
            for (Call c : CALLS.get())
                if (w && c.poa.mgr == this) throw new BAD_INV_ORDER(WOULD_DEADLOCK, CompletionStatus.COMPLETED_NO);
            state = s == null ? state : s;
            // Wakes callers held in enter so they check the new state.
            notifyAll();
            try {
                // An interrupt ends the wait early without an error.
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
            // With e, each POA that has a servant manager empties its map and etherealizes its
            // servants.
            for (POAImpl p : poas)
                if (e && p.servantManager != null) p.clear(true);
        }

        public synchronized State get_state() { return state; }

        /** Waits while holding requests for poa (not once it is destroyed), then lets a request in. */
        synchronized void enter(POAImpl poa) {
            try {
                while (state == State.HOLDING && poas.contains(poa))
                    wait();
            } catch (InterruptedException e) {
            }
            // HOLDING can still hold here only for a destroyed POA, and that case, like
            // DISCARDING, gives TRANSIENT.
            if (state != State.ACTIVE) throw state == State.INACTIVE ? new OBJ_ADAPTER() : new TRANSIENT();
            calls++;
        }

        synchronized void leave() {
            calls--;
            // Wakes complete when it is waiting for the count to fall to 0.
            notifyAll();
        }
    }
}
