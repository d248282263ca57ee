/*
 * Exercises how the ORB takes its configuration and startup wiring: source precedence and value
 * checking, applet parameters, plugin classes, interceptor initializers, value and policy
 * factories, run/shutdown/destroy and run-time property changes. Each test builds ORBs through
 * init, which records them so the @After method destroys any not yet destroyed and clears the
 * system properties the tests set. The static events list is shared by the tests and by the nested
 * Plugins and Initializer classes, which the ORB creates from class names given in properties.
 * Tests clear events first and compare its string form, which fixes both which callbacks ran and
 * their order.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.transport.Transport;

import java.applet.*;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

public class ORBConfigTest {
    /**
     * Every ORB created through init, walked after each test so ORBs from a failing test are still
     * released.
     */
    private final List<org.omg.CORBA.ORB> orbs = new ArrayList<org.omg.CORBA.ORB>();
    /**
     * Static because the ORB instantiates Plugins and Initializer from class names, so a static
     * field is the only channel they share with the test.
     */
    static final List<String> events = new ArrayList<String>();
    /**
     * Prefix of a plugin switch: the plugin's class name is appended and the value "true" turns it
     * on, while "false" turns it off.
     */
    static final String PC = "com.ibm.CORBA.ORBPluginClass.";

    /**
     * Builds an ORB through the shared helper, records it for cleanup and casts it so callers
     * reach the product ORB's own getters.
     */
    com.ibm.CORBA.iiop.ORB init(String[] args, String... kv) {
        org.omg.CORBA.ORB orb = UtilDelegateTest.orb(args, kv);
        orbs.add(orb);
        return (com.ibm.CORBA.iiop.ORB) orb;
    }

    @After
    public void destroy() {
        // Skips ORBs a test already destroyed itself, as runUntilShutdownThenDestroy does.
        for (org.omg.CORBA.ORB orb : orbs)
            if (((ORB) orb).getState() < ORB.DESTROYED)
                orb.destroy();
        // System properties are process-wide, so the ones tests set are cleared even when an
        // assertion fails, keeping later tests from inheriting them.
        for (String s : new String[] {"com.ibm.CORBA.LocateRequestTimeout", "com.ibm.ws.orb.protectedValueFactories",
                                      PC + Plugins.class.getName(), "com.ibm.ws.orb.workQueueUsePolicy"})
            System.clearProperty(s);
    }

    @Test
    public void startRegistersPluginsAndInitialReferences() throws Exception {
        // With no arguments or properties the ORB must reach INITIALIZED with the standard
        // services already resolvable.
        ORB orb = init(null);
        assertEquals(ORB.INITIALIZED, orb.getState());
        for (String id : new String[] {"CodecFactory", "PICurrent", "DynAnyFactory"})
            assertNotNull(orb.resolve_initial_references(id));
        // Two rounds: max 0 with a growable pool, then max 2 with a fixed pool. Three tasks each
        // park for 3 s; after 1.5 s the growable pool has started all three (count 0 = 0/2), while
        // the pool capped at 2 threads leaves one waiting (count 1 = 2/2).
        for (int max = 0; max <= 2; max += 2) {
            CountDownLatch started = new CountDownLatch(3);
            ThreadPool pool = init(null, "com.ibm.CORBA.ThreadPool.IsGrowable", "" + (max == 0), "com.ibm.CORBA.ThreadPool.MaximumSize", "" + max).getThreadPool();
            for (int i = 0; i < 3; i++)
                pool.dispatch(() -> { started.countDown(); java.util.concurrent.locks.LockSupport.parkNanos(3000000000L); });
            // The timed wait's result is ignored; the remaining count carries the check in both
            // rounds.
            started.await(1500, TimeUnit.MILLISECONDS);
            assertEquals(max / 2, started.getCount());
        }
    }

    @Test
    public void laterSourcesWinAndValuesAreChecked() throws Exception {
        // Saved so the finally block restores it; the ORB is pointed at a temporary home whose
        // orb.properties the expectations show is read.
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("orb").toFile();
        // All three timeouts are 1 here; only FragmentTimeout is set nowhere else, so its expected
        // 1000 proves the file was read.
        Files.writeString(new File(dir, "orb.properties").toPath(), "com.ibm.CORBA.RequestTimeout=1\n"
            + "com.ibm.CORBA.LocateRequestTimeout=1\ncom.ibm.CORBA.FragmentTimeout=1\n");
        System.setProperty("user.home", dir.getPath());
        // A system property beats the file: LocateRequestTimeout is expected as 2000, not 1000.
        System.setProperty("com.ibm.CORBA.LocateRequestTimeout", "2");
        ORB orb;
        try {
            // RequestTimeout is 1 in the file, 3 in the properties and 4 as an argument; the
            // expected 4000 shows the argument wins. Most other pairs carry out-of-range or
            // malformed values to see how each is corrected.
            orb = init(new String[] {"-ORBRequestTimeout", "4", "-ORBListenEndpoints", "iiop://127.0.0.1:0"},
                "com.ibm.CORBA.RequestTimeout", "3", "com.ibm.CORBA.sendCodeSetContext", "true",
                "com.ibm.CORBA.requestRetriesCount", "99", "com.ibm.CORBA.ConnectionMultiplicity", "0",
                "com.ibm.CORBA.FragmentSize", "100", "com.ibm.CORBA.ConnectTimeout", "abc",
                "com.ibm.CORBA.ServerSocketQueueDepth", "10", "com.ibm.CORBA.EnableServerKeepAlive", "yes",
                "com.ibm.CORBA.enableLocateRequest", "On", "com.ibm.CORBA.NoLocalInterceptors", "maybe",
                "com.ibm.CORBA.LocalHost", "localhost", "com.ibm.CORBA.ListenerPort", "1",
                "com.ibm.CORBA.ThreadPool.MinimumSize", "20", "com.ibm.CORBA.ThreadPool.MaximumSize", "10");
        } finally {
            System.setProperty("user.home", home);
        }
        // Traced: request 4000 from the argument, locate 2000 from the system property, fragment
        // 1000 from the file, retries 99 capped to 10, multiplicity 0 raised to 1, fragment size
        // 100 raised to 1024, connect timeout "abc" left at 0, queue depth 10 raised to 50,
        // listener port 0 from the endpoint rather than ListenerPort 1, and pool minimum 20
        // lowered to the maximum 10.
        assertArrayEquals(new int[] {4000, 2000, 1000, 10, 1, 1024, 0, 50, 0, 10},
            new int[] {orb.getRequestTimeout(), orb.getLocateRequestTimeout(), orb.getFragmentTimeout(),
                       orb.getRequestRetriesCount(), orb.getConnectionMultiplicity(), orb.getFragmentSize(),
                       orb.getConnectTimeout(), orb.getSocketQueueDepth(), orb.getListenerPort(),
                       orb.getThreadPoolMinSize()});
        // "true", "yes" and "On" are all expected to read as true.
        assertTrue(orb.alwaysSendConnectionContexts() && orb.getServerKeepAlive() && orb.getLocateRequest());
        // An unrecognised value such as "maybe" reads as false.
        assertFalse(orb.noLocalInterceptors());
        // The server host comes from the listen endpoint, not from LocalHost "localhost".
        assertEquals("127.0.0.1", orb.getORBServerHost());
    }

    @Test
    public void appletParametersAndCodeBaseHost() throws Exception {
        final URL doc = new URL("http://applethost.example:8080/app/page.html"), code = new URL(doc, "classes/");
        final Map<String, String> params = Map.of("com.ibm.CORBA.InitialReferencesURL", "refs.txt",
            "com.ibm.CORBA.RequestTimeout", "9", "com.ibm.CORBA.SINOClient", "false");
        // A hand-written stub lets getParameter, getDocumentBase and getCodeBase answer without a
        // browser.
        Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return doc; }
            public URL getCodeBase() { return code; }
            public String getParameter(String name) { return params.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        // Passing the applet selects the applet form of ORB.init, so settings come from
        // getParameter and hosts from the applet's URLs.
        ORB orb = (ORB) org.omg.CORBA.ORB.init(applet, p);
        orbs.add(orb);
        // No BootstrapHost parameter is given, so the host is expected to come from the applet's
        // URLs.
        assertEquals("applethost.example", orb.getBootstrapHost());
        assertEquals(9000, orb.getRequestTimeout());
        // refs.txt resolves against the document base (/app/page.html), not the code base, which
        // would give /app/classes/refs.txt.
        assertEquals("http://applethost.example:8080/app/refs.txt", orb.getInitialReferencesURL().toString());
    }

    /**
     * One class fills every plugin role, so the test can check that a single instance is installed
     * in each slot. Its init claims x.owned through readProperties, and override logs to events
     * when another PropertyManager claims the same name.
     */
    public static class Plugins implements PMIPlugin, LSDPlugin, WLMPlugin, ThreadPool, Transport, PropertyManager {
        public void init(com.ibm.CORBA.iiop.ORB orb) { orb.readProperties(this, new String[] {"x.owned"}, null); }
        public String getProperty(String name) { return "mine"; }
        public boolean setProperty(String name, String value) { return true; }
        public void override(String name, PropertyManager newOwner) { events.add("override " + name); }
        /**
         * Runs the task on the caller's thread, so dispatch through this pool is synchronous.
         */
        public void dispatch(Runnable r) { r.run(); }
        public void cleanup() { }
        public java.net.ServerSocket createServerSocket(String h, int port, int backlog) { return null; }
        public java.net.Socket createSocket(String h, int port, int timeout) { return null; }
    }

    /**
     * A second plugin class with identical behaviour, so two PropertyManagers claim x.owned.
     */
    public static class Other extends Plugins {
    }

    @Test
    public void pluginsReplaceDefaultsAndAreFound() {
        events.clear();
        // With both classes enabled, the instance found for ThreadPool is expected in every
        // single-instance role, while getPlugins lists both PropertyManagers.
        ORB orb = init(null, PC + Plugins.class.getName(), "true", PC + Other.class.getName(), "true");
        Plugins p = (Plugins) orb.getPlugin(ThreadPool.class.getName());
        assertSame(p, orb.getThreadPool());
        assertTrue(p == orb.getPMIServer() && p == orb.getLSDPlugin() && p == orb.getWLMPlugin());
        assertEquals(2, orb.getPlugins(PropertyManager.class.getName()).length);
        // Exactly one override: the second claim on x.owned displaces the first owner.
        assertEquals("[override x.owned]", events.toString());
        // Plugins answers "mine" for any name, so this shows the property is served by a plugin
        // owner.
        assertEquals("mine", orb.getProperty("x.owned"));

        // The system property enables the plugin but the init property "false" disables it, so
        // init properties outrank system properties for plugin switches.
        System.setProperty(PC + Plugins.class.getName(), "true");
        assertNull(init(null, PC + Plugins.class.getName(), "false").getPMIServer());
        System.clearProperty(PC + Plugins.class.getName());

        // Enabling this plugin name alone is expected to turn useCFW on and set the 2 bit of the
        // partner-extended flags.
        orb = init(null, PC + "com.ibm.ws.orb.CFWIIOPChannelPlugin", "true");
        assertTrue(orb.useCFW());
        assertEquals(2, orb.getPartnerExtended() & 2);
        System.setProperty("com.ibm.ws.orb.workQueueUsePolicy", "NEVER");
        assertThrows(NullPointerException.class,
            () -> init(null, PC + "com.ibm.ws.orb.CFWIIOPChannelPlugin", "true").getThreadPool());
        // This GIOP channel plugin together with Plugins is rejected with INTERNAL during init.
        assertThrows(INTERNAL.class,
            () -> init(null, PC + "com.ibm.ws.orb.CFWGIOPChannelPlugin", "true", PC + Plugins.class.getName(), "true"));
    }

    /**
     * Named through the ORBInitializerClass property; each phase logs to events so the test can
     * check order and outcome.
     */
    public static class Initializer extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            // Shows the first ORB argument and the ORB id both reach the initializer.
            events.add("pre " + info.arguments()[0] + " " + info.orb_id());
            try {
                // Registered under Mine so post_init can resolve it; an empty name must be refused
                // with InvalidName.
                info.register_initial_reference("Mine", info.codec_factory());
                assertThrows(org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName.class,
                    () -> info.register_initial_reference("", info.codec_factory()));
                // Names c, "", "", c: unnamed interceptors may repeat, but the second c raises
                // DuplicateName, which ends the loop; the catch logs it and pre_init goes on to
                // allocate a slot.
                for (String name : new String[] {"c", "", "", "c"})
                    info.add_ior_interceptor(new Client(name));
            } catch (DuplicateName expected) {
                events.add("duplicate " + expected.name);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The first slot allocated is 0, which the test later sets; slot 1 is never allocated.
            events.add("slot " + info.allocate_slot_id());
        }

        public void post_init(ORBInitInfo info) {
            try {
                // Logs true when the reference registered in pre_init is visible after
                // initialization.
                events.add("post " + (info.resolve_initial_references("Mine") != null));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Minimal IOR interceptor whose only behaviour is its name, which drives the duplicate-name
     * rule.
     */
    static class Client extends LocalObject implements IORInterceptor {
        private final String name;
        Client(String name) { this.name = name; }
        public String name() { return name; }
        public void destroy() { }
        public void establish_components(IORInfo info) { }
    }

    @Test
    public void initializersRunPreThenPost() throws Exception {
        events.clear();
        // The initializer is named by the property key with an empty value; ORBId becomes the
        // initializer's orb_id().
        ORB orb = init(new String[] {"arg"}, "org.omg.PortableInterceptor.ORBInitializerClass." + Initializer.class.getName(),
                       "", "org.omg.CORBA.ORBId", "id1");
        // pre, duplicate, slot, post: pre_init finishes before post_init starts.
        assertEquals("[pre arg id1, duplicate c, slot 0, post true]", events.toString());
        org.omg.PortableInterceptor.Current pic =
            org.omg.PortableInterceptor.CurrentHelper.narrow(orb.resolve_initial_references("PICurrent"));
        Any a = orb.create_any();
        // The slot allocated in pre_init works on PICurrent and returns the same Any.
        pic.set_slot(0, a);
        assertSame(a, pic.get_slot(0));
        assertThrows(InvalidSlot.class, () -> pic.get_slot(1));
    }

    /**
     * Acts as both factory and policy: create_policy returns itself so the test can check
     * identity.
     */
    static class PolicyLocal extends LocalObject implements Policy, PolicyFactory {
        public Policy create_policy(int type, Any value) { return this; }
        public int policy_type() { return 99; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    @Test
    public void valueAndPolicyFactories() throws Exception {
        // Marks one repository id as protected; with the container plugin enabled, registering a
        // factory for it is expected to fail with NO_PERMISSION.
        System.setProperty("com.ibm.ws.orb.protectedValueFactories", "IDL:Protected:1.0");
        ORB orb = init(null, PC + "com.ibm.ws.orb.J2EEContainer", "true");
        ValueFactory f1 = in -> null, f2 = in -> null;
        // Registration returns the factory it replaces: null the first time, then f1 when f2 takes
        // its place.
        assertNull(orb.register_value_factory("IDL:V:1.0", f1));
        assertSame(f1, orb.register_value_factory("IDL:V:1.0", f2));
        assertSame(f2, orb.lookup_value_factory("IDL:V:1.0"));
        orb.unregister_value_factory("IDL:V:1.0");
        // Unregistering an id that has no factory raises BAD_PARAM.
        assertThrows(BAD_PARAM.class, () -> orb.unregister_value_factory("IDL:V:1.0"));
        assertThrows(NO_PERMISSION.class, () -> orb.register_value_factory("IDL:Protected:1.0", f1));
        // No factory for type 99 yet, so create_policy fails with PolicyError.
        assertThrows(PolicyError.class, () -> orb.create_policy(99, orb.create_any()));
        PolicyLocal policy = new PolicyLocal();
        orb.register_policy_factory(99, policy);
        assertSame(policy, orb.create_policy(99, orb.create_any()));
        // A second factory for the same policy type is refused with BAD_INV_ORDER.
        assertThrows(BAD_INV_ORDER.class, () -> orb.register_policy_factory(99, policy));
    }

    @Test
    public void runUntilShutdownThenDestroy() throws Exception {
        final ORB orb = init(null);
        // run blocks until shutdown, so it gets its own thread; 100 ms later it must still be
        // running.
        Thread t = new Thread(orb::run);
        t.start();
        Thread.sleep(100);
        assertTrue(t.isAlive());
        // shutdown(false) does not wait for run to return; the join of up to 2 s then confirms it
        // did.
        orb.shutdown(false);
        t.join(2000);
        assertFalse(t.isAlive());
        // After shutdown but before destroy, calls fail with BAD_INV_ORDER; after destroy they
        // fail with OBJECT_NOT_EXIST.
        assertThrows(BAD_INV_ORDER.class, () -> orb.create_list(0));
        orb.destroy();
        assertThrows(OBJECT_NOT_EXIST.class, () -> orb.create_list(0));
    }

    @Test
    public void onlyCommTraceChangesAtRunTime() {
        ORB orb = init(null);
        // CommTrace starts unset; setProperty accepts it at run time and switches the interop
        // trace on.
        assertNull(orb.getProperty("com.ibm.CORBA.CommTrace"));
        assertTrue(orb.setProperty("com.ibm.CORBA.CommTrace", "true"));
        assertTrue(orb.interop.commTrace());
        // Both a fixed setting and an unknown name must be refused, so neither call may return
        // true.
        assertFalse(orb.setProperty("com.ibm.CORBA.RequestTimeout", "5") || orb.setProperty("no.such", "5"));
    }
}
