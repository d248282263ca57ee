/*
 * Checks POA behaviour on an ORB created for each test instance, whose root POA root() activates
 * with M as adapter activator. M also serves as servant activator and locator, and records calls
 * in the static log: i for incarnate, e for etherealize, and the cookie after postinvoke.
 * find_POA(name, true) creates child POAs on demand through unknown_adapter, which uses the static
 * policies P, so each test sets P first. The tests cover colocated and DSI calls, POACurrent
 * during an invocation, POAManager states, persistent references across an ORB restart, and
 * default servants.
 */
package com.ibm.rmi.poa;

import static org.junit.Assert.*;
import static org.omg.PortableServer.RequestProcessingPolicyValue.*;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.PortableServer.*;
import org.omg.PortableServer.DynamicImplementation;
import org.omg.PortableServer.POAPackage.*;
import org.omg.PortableServer.ServantLocatorPackage.CookieHolder;

/** _non_existent calls go over GIOP, even within one ORB. */
public class POATest {
    /**
     * Field initialiser: JUnit builds a new instance for each test, so each test starts with its
     * own ORB, which end() destroys.
     */
    ORB s = orb(0);
    POA r;
    static String log;
    static Policy[] P;
    static byte[] X = {7}, Y = {};

    /**
     * The port goes in through the ListenerPort property. persistentAndActivator reuses one port
     * so that references survive a restart.
     */
    static ORB orb(int port) { return com.ibm.CORBA.iiop.UtilDelegateTest.orb("com.ibm.CORBA.ListenerPort", "" + port); }

    @Before
    public void root() throws Exception {
        r = POAHelper.narrow(s.resolve_initial_references("RootPOA"));
        r.the_POAManager().activate();
        r.the_activator(new M());
        log = "";
    }

    @After
    public void end() {
        s.destroy();
    }

    static class Echo extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA p, byte[] id) { return new String[] {""}; }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) { return rh.createReply(); }
    }

    /**
     * A Tie whose target is the shared T.x. _servant_preinvoke for a Remote hands back that
     * target, as rootPOACurrentColocated asserts.
     */
    static class T extends Echo implements javax.rmi.CORBA.Tie {
        static java.rmi.Remote x = new java.rmi.Remote() {};
        public void setTarget(java.rmi.Remote t) {}
        public java.rmi.Remote getTarget() { return x; }
        public org.omg.CORBA.Object thisObject() { return null; }
        public void deactivate() {}
        public ORB orb() { return null; }
        public void orb(ORB o) {}
    }

    static class M extends LocalObject implements ServantActivator, ServantLocator, AdapterActivator {
        public Servant incarnate(byte[] i, POA p) { log += "i"; return new Echo(); }
        public void etherealize(byte[] i, POA p, Servant s, boolean c, boolean r) { log += "e"; }
        /**
         * The cookie k set here is passed to postinvoke and logged. It is the only log entry that
         * managersAndDefaultServant expects.
         */
        public Servant preinvoke(byte[] i, POA p, String o, CookieHolder k) { k.value = "k"; return new Echo(); }
        public void postinvoke(byte[] i, POA p, String o, java.lang.Object k, Servant s) { log += k; }

        public boolean unknown_adapter(POA p, String n) {
            try {
                // The child shares the parent's manager and takes M as servant manager. M acts as
                // an activator under RETAIN and as a locator under NON_RETAIN. A UserException is
                // ignored and true is still returned.
                p.create_POA(n, p.the_POAManager(), P).set_servant_manager(this);
            } catch (UserException e) {
            }
            return true;
        }
    }

    @Test
    public void rootPOACurrentColocated() throws Exception {
        Echo e = new Echo();
        var o = (ObjectImpl) s.string_to_object(s.object_to_string(r.servant_to_reference(e)));
        assertTrue(o._is_local());
        o._invoke(o._request("", true));
        Request q = r.servant_to_reference(new DynamicImplementation() {
            public String[] _all_interfaces(POA p, byte[] id) { return new String[] {""}; }
            public void invoke(ServerRequest request) {
                NVList l = s.create_list(1);
                // The type must be set before arguments(l) so the incoming inout string x can be
                // read into the Any. x + echo is then written back as both argument and result,
                // giving "xechoxecho".
                Any a = l.add(ARG_INOUT.value).value();
                a.type(s.get_primitive_tc(TCKind.tk_string));
                request.arguments(l);
                a.insert_string(a.extract_string() + request.operation());
                request.set_result(a);
            }
        })._request("echo");
        q.add_inout_arg().insert_string("x");
        q.set_return_type(s.get_primitive_tc(TCKind.tk_string));
        q.invoke();
        assertEquals("xechoxecho", q.return_value().extract_string() + q.arguments().item(0).value().extract_string());
        o = (ObjectImpl) r.id_to_reference(r.activate_object(e = new T()));
        var k = (POACurrent) s.resolve_initial_references("POACurrent");
        var so = o._servant_preinvoke("", java.rmi.Remote.class);
        assertTrue(so.servant == T.x && k.get_POA() == r);
        assertArrayEquals(k.get_object_id(), r.reference_to_id(o));
        // While the preinvoke is outstanding, this thread counts as inside a request, so
        // deactivating with wait_for_completion raises BAD_INV_ORDER.
        assertThrows(BAD_INV_ORDER.class, () -> r.the_POAManager().deactivate(false, true));
        // hold_requests(true) waits for the outstanding request, so it stays blocked until
        // _servant_postinvoke. The 300 ms sleep gives it time to block.
        var f = new java.util.concurrent.FutureTask<>(() -> { r.the_POAManager().hold_requests(true); return 0; });
        new Thread(f).start();
        Thread.sleep(300);
        assertFalse(f.isDone());
        o._servant_postinvoke(so);
        f.get();
        r.the_POAManager().activate();
        assertThrows(org.omg.PortableServer.CurrentPackage.NoContext.class, k::get_POA);
        assertArrayEquals(r.reference_to_id(o), e._object_id());
        s.disconnect(o);
        assertTrue(o._non_existent());
    }

    @Test
    public void manager() throws Exception {
        var m = r.the_POAManager();
        var o = new Echo()._this_object(s);
        // Under hold the _non_existent request queues until activate releases it.
        m.hold_requests(false);
        var f = new java.util.concurrent.FutureTask<>(() -> o._non_existent());
        new Thread(f).start();
        Thread.sleep(300);
        assertFalse(f.isDone());
        m.activate();
        assertFalse(f.get());
        m.discard_requests(false);
        // discard_requests rejects new requests with TRANSIENT. Once the manager is deactivated,
        // requests fail with OBJ_ADAPTER.
        assertThrows(TRANSIENT.class, o::_non_existent);
        m.deactivate(false, false);
        assertThrows(OBJ_ADAPTER.class, o::_non_existent);
    }

    /**
     * Restarts the ORB on the given port and rebuilds the root POA; root() also clears the log. P
     * is set before find_POA, so child p gets user ids, a persistent lifespan and a servant
     * manager.
     */
    POA up(int port) throws Exception {
        s.destroy();
        s = orb(port);
        root();
        P = new Policy[] {r.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
            r.create_lifespan_policy(LifespanPolicyValue.PERSISTENT), r.create_request_processing_policy(USE_SERVANT_MANAGER)};
        return r.find_POA("p", true);
    }

    @Test
    public void persistentAndActivator() throws Exception {
        int x = com.ibm.rmi.iiop.IIOPTest.free();
        var o = up(x).create_reference_with_id(X, "");
        String ior = s.object_to_string(o);
        // The second restart creates p again. The reference from the first ORB still resolves, and
        // its first request incarnates X.
        var p = up(x);
        assertFalse(s.string_to_object(ior)._non_existent());
        assertThrows(ServantAlreadyActive.class, () -> p.activate_object_with_id(Y, p.id_to_servant(X)));
        assertThrows(ObjectAlreadyActive.class, () -> p.activate_object_with_id(X, null));
        assertThrows(WrongPolicy.class, () -> p.activate_object(null));
        assertThrows(WrongAdapter.class, () -> r.reference_to_id(s.string_to_object(ior)));
        p.deactivate_object(X);
        assertThrows(ObjectNotActive.class, () -> p.deactivate_object(X));
        assertFalse(s.string_to_object(ior)._non_existent());
        p.the_POAManager().deactivate(true, true);
        // i comes from the request after the restart, e from deactivate_object, i again from the
        // next request, and e when the manager deactivates with etherealize set.
        assertEquals("ieie", log);
    }

    @Test
    public void managersAndDefaultServant() throws Exception {
        var n = r.create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN);
        // The policy's hashCode must equal its identity hash, and it must report the
        // ServantRetentionPolicy repository id.
        assertTrue(n.equals(n) && n.hashCode() == System.identityHashCode(n) && n.toString() != null
            && n._is_a("IDL:omg.org/PortableServer/ServantRetentionPolicy:1.0"));
        P = new Policy[] {n, r.create_request_processing_policy(USE_SERVANT_MANAGER)};
        // NON_RETAIN with a servant manager makes M a locator, so this request runs preinvoke and
        // postinvoke and logs k.
        assertFalse(r.find_POA("l", true).create_reference("")._non_existent());
        P = new Policy[] {r.create_request_processing_policy(USE_DEFAULT_SERVANT),
            r.create_id_uniqueness_policy(IdUniquenessPolicyValue.MULTIPLE_ID)};
        var d = r.find_POA("d", true);
        assertThrows(NoServant.class, d::get_servant);
        assertThrows(ServantNotActive.class, () -> d.servant_to_id(new Echo()));
        d.set_servant(new Echo());
        assertFalse(d.create_reference("")._non_existent());
        assertThrows(AdapterAlreadyExists.class, () -> r.create_POA("d", null, P));
        // NON_RETAIN alone keeps the default request processing policy, which needs retention, so
        // creation fails with InvalidPolicy.
        assertThrows(InvalidPolicy.class, () -> r.create_POA("b", null, new Policy[] {n}));
        d.destroy(true, true);
        assertThrows(AdapterNonExistent.class, () -> r.find_POA("d", false));
        // Only k appears, because calls on d go to its default servant and never reach M.
        assertEquals("k", log);
    }
}
