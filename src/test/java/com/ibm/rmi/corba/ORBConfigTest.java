package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.WLMPlugin;
import com.ibm.CORBA.transport.Transport;
import com.ibm.rmi.iiop.DefaultThreadPool;
import com.ibm.rmi.iiop.DefaultTransport;
import com.ibm.rmi.iiop.DefaultReaderPool;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.ValueFactory;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;

public class ORBConfigTest {
    private final List<org.omg.CORBA.ORB> orbs = new ArrayList<org.omg.CORBA.ORB>();
    static final List<String> events = new ArrayList<String>();

    com.ibm.CORBA.iiop.ORB init(String[] args, String... kv) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        for (int i = 0; i < kv.length; i += 2)
            p.put(kv[i], kv[i + 1]);
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, p);
        orbs.add(orb);
        return (com.ibm.CORBA.iiop.ORB) orb;
    }

    @After
    public void destroy() {
        for (org.omg.CORBA.ORB orb : orbs)
            if (((ORB) orb).getState() < ORB.DESTROYED)
                orb.destroy();
        System.clearProperty("com.ibm.CORBA.LocateRequestTimeout");
        System.clearProperty("com.ibm.ws.orb.protectedValueFactories");
    }

    @Test
    public void startRegistersPluginsAndInitialReferences() throws Exception {
        ORB orb = init(null);
        assertEquals(ORB.INITIALIZED, orb.getState());
        assertNotNull(orb.getInterceptorManager());
        assertTrue(orb.getThreadPool() instanceof DefaultThreadPool);
        assertTrue(orb.getReaderPool() instanceof DefaultReaderPool);
        for (String id : new String[] {"CodecFactory", "PICurrent", "DynAnyFactory"})
            assertNotNull(orb.resolve_initial_references(id));
    }

    @Test
    public void laterSourcesWinAndValuesAreChecked() throws Exception {
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("orb").toFile();
        try (FileWriter w = new FileWriter(new File(dir, "orb.properties"))) {
            w.write("com.ibm.CORBA.RequestTimeout=1\ncom.ibm.CORBA.LocateRequestTimeout=1\ncom.ibm.CORBA.FragmentTimeout=1\n");
        }
        System.setProperty("user.home", dir.getPath());
        System.setProperty("com.ibm.CORBA.LocateRequestTimeout", "2");
        ORB orb;
        try {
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
        assertEquals(4000, orb.getRequestTimeout());
        assertEquals(2000, orb.getLocateRequestTimeout());
        assertEquals(1000, orb.getFragmentTimeout());
        assertTrue(orb.alwaysSendConnectionContexts());
        assertEquals(10, orb.getRequestRetriesCount());
        assertEquals(1, orb.getConnectionMultiplicity());
        assertEquals(1024, orb.getFragmentSize());
        assertEquals(0, orb.getConnectTimeout());
        assertEquals(50, orb.getSocketQueueDepth());
        assertTrue(orb.getServerKeepAlive() && orb.getLocateRequest() && !orb.noLocalInterceptors());
        assertEquals("127.0.0.1", orb.getORBServerHost());
        assertEquals(0, orb.getListenerPort());
        assertEquals(10, orb.getThreadPoolMinSize());
    }

    @Test
    public void appletParametersAndCodeBaseHost() throws Exception {
        final URL doc = new URL("http://applethost.example:8080/app/page.html"), code = new URL(doc, "classes/");
        Applet applet = new Applet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return doc; }
            public URL getCodeBase() { return code; }
            public String getParameter(String name) {
                return name.equals("com.ibm.CORBA.InitialReferencesURL") ? "refs.txt"
                    : name.equals("com.ibm.CORBA.RequestTimeout") ? "9"
                    : name.equals("com.ibm.CORBA.SINOClient") ? "false" : null;
            }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int w, int h) { }
        });
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        ORB orb = (ORB) org.omg.CORBA.ORB.init(applet, p);
        orbs.add(orb);
        assertEquals("applethost.example", orb.getBootstrapHost());
        assertEquals(9000, orb.getRequestTimeout());
        assertEquals("http://applethost.example:8080/app/refs.txt", orb.getInitialReferencesURL().toString());
    }

    public static class Plugins implements PMIPlugin, LSDPlugin, WLMPlugin, ThreadPool, Transport, PropertyManager {
        public void init(com.ibm.CORBA.iiop.ORB orb) {
            orb.readProperties(this, new String[] {"x.owned"}, null);
        }
        public String getProperty(String name) { return "mine"; }
        public boolean setProperty(String name, String value) { return true; }
        public void override(String name, PropertyManager newOwner) { events.add("override " + name); }
        public void dispatch(Runnable r) { r.run(); }
        public void cleanup() { }
        public java.net.ServerSocket createServerSocket(String h, int port, int backlog) { return null; }
        public java.net.Socket createSocket(String h, int port, int timeout) { return null; }
    }

    public static class Other extends Plugins {
    }

    @Test
    public void pluginsReplaceDefaultsAndAreFound() {
        String pc = "com.ibm.CORBA.ORBPluginClass.";
        events.clear();
        ORB orb = init(null, pc + Plugins.class.getName(), "true", pc + Other.class.getName(), "true");
        Plugins p = (Plugins) orb.getPlugin(ThreadPool.class.getName());
        assertSame(p, orb.getThreadPool());
        assertSame(p, orb.getPMIServer());
        assertSame(p, orb.getLSDPlugin());
        assertSame(p, orb.getWLMPlugin());
        assertEquals(2, orb.getPlugins(PropertyManager.class.getName()).length);
        assertEquals("[override x.owned]", events.toString());
        assertEquals("mine", orb.getProperty("x.owned"));
        assertFalse(orb.getPlugin(Transport.class.getName()) instanceof DefaultTransport);

        System.setProperty(pc + Plugins.class.getName(), "true");
        orb = init(null, pc + Plugins.class.getName(), "false");
        assertNull(orb.getPMIServer());
        System.clearProperty(pc + Plugins.class.getName());

        orb = init(null, pc + "com.ibm.ws.orb.CFWIIOPChannelPlugin", "true");
        assertTrue(orb.useCFW());
        assertEquals(2, orb.getPartnerExtended() & 2);
        System.setProperty("com.ibm.ws.orb.workQueueUsePolicy", "NEVER");
        try {
            init(null, pc + "com.ibm.ws.orb.CFWIIOPChannelPlugin", "true").getThreadPool();
            fail();
        } catch (NullPointerException expected) {
        } finally {
            System.clearProperty("com.ibm.ws.orb.workQueueUsePolicy");
        }
        try {
            init(null, pc + "com.ibm.ws.orb.CFWGIOPChannelPlugin", "true", pc + Plugins.class.getName(), "true");
            fail();
        } catch (INTERNAL expected) {
        }
    }

    public static class Initializer extends LocalObject implements ORBInitializer {
        public void pre_init(ORBInitInfo info) {
            events.add("pre " + info.arguments()[0] + " " + info.orb_id());
            try {
                info.register_initial_reference("Mine", info.codec_factory());
                try {
                    info.register_initial_reference("", info.codec_factory());
                    fail();
                } catch (org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName expected) {
                }
                info.add_client_request_interceptor(new Client("c"));
                info.add_client_request_interceptor(new Client(""));
                info.add_client_request_interceptor(new Client(""));
                info.add_client_request_interceptor(new Client("c"));
                fail();
            } catch (DuplicateName expected) {
                events.add("duplicate " + expected.name);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            events.add("slot " + info.allocate_slot_id());
        }

        public void post_init(ORBInitInfo info) {
            try {
                events.add("post " + (info.resolve_initial_references("Mine") != null));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    static class Client extends LocalObject implements ClientRequestInterceptor {
        private final String name;
        Client(String name) { this.name = name; }
        public String name() { return name; }
        public void destroy() { }
        public void send_request(ClientRequestInfo ri) { }
        public void send_poll(ClientRequestInfo ri) { }
        public void receive_reply(ClientRequestInfo ri) { }
        public void receive_exception(ClientRequestInfo ri) { }
        public void receive_other(ClientRequestInfo ri) { }
    }

    @Test
    public void initializersRunPreThenPost() throws Exception {
        events.clear();
        ORB orb = init(new String[] {"arg"}, "org.omg.PortableInterceptor.ORBInitializerClass." + Initializer.class.getName(),
                       "", "org.omg.CORBA.ORBId", "id1");
        assertEquals("[pre arg id1, duplicate c, slot 0, post true]", events.toString());
        org.omg.PortableInterceptor.Current pic =
            org.omg.PortableInterceptor.CurrentHelper.narrow(orb.resolve_initial_references("PICurrent"));
        Any a = orb.create_any();
        pic.set_slot(0, a);
        assertSame(a, pic.get_slot(0));
        try {
            pic.get_slot(1);
            fail();
        } catch (InvalidSlot expected) {
        }
    }

    @Test
    public void valueAndPolicyFactories() throws Exception {
        System.setProperty("com.ibm.ws.orb.protectedValueFactories", "IDL:Protected:1.0");
        ORB orb = init(null, "com.ibm.CORBA.ORBPluginClass.com.ibm.ws.orb.J2EEContainer", "true");
        ValueFactory f1 = in -> null, f2 = in -> null;
        assertNull(orb.register_value_factory("IDL:V:1.0", f1));
        assertSame(f1, orb.register_value_factory("IDL:V:1.0", f2));
        assertSame(f2, orb.lookup_value_factory("IDL:V:1.0"));
        orb.unregister_value_factory("IDL:V:1.0");
        try {
            orb.unregister_value_factory("IDL:V:1.0");
            fail();
        } catch (BAD_PARAM expected) {
        }
        try {
            orb.register_value_factory("IDL:Protected:1.0", f1);
            fail();
        } catch (NO_PERMISSION expected) {
        }
        try {
            orb.create_policy(99, orb.create_any());
            fail();
        } catch (PolicyError expected) {
        }
        PolicyLocal policy = new PolicyLocal();
        orb.register_policy_factory(99, policy);
        assertSame(policy, orb.create_policy(99, orb.create_any()));
        try {
            orb.register_policy_factory(99, policy);
            fail();
        } catch (BAD_INV_ORDER expected) {
        }
    }

    static class PolicyLocal extends LocalObject implements Policy, PolicyFactory {
        public Policy create_policy(int type, Any value) { return this; }
        public int policy_type() { return 99; }
        public Policy copy() { return this; }
        public void destroy() { }
    }

    @Test
    public void runUntilShutdownThenDestroy() throws Exception {
        final ORB orb = init(null);
        Thread t = new Thread(orb::run);
        t.start();
        Thread.sleep(100);
        assertTrue(t.isAlive());
        orb.shutdown(false);
        t.join(2000);
        assertFalse(t.isAlive());
        try {
            orb.create_list(0);
            fail();
        } catch (BAD_INV_ORDER expected) {
        }
        orb.destroy();
        try {
            orb.create_list(0);
            fail();
        } catch (OBJECT_NOT_EXIST expected) {
        }
    }

    @Test
    public void onlyCommTraceChangesAtRunTime() {
        ORB orb = init(null);
        assertNull(orb.getProperty("com.ibm.CORBA.CommTrace"));
        assertTrue(orb.setProperty("com.ibm.CORBA.CommTrace", "true"));
        assertEquals("true", orb.getProperty("com.ibm.CORBA.CommTrace"));
        assertTrue(orb.interop.commTrace());
        assertFalse(orb.setProperty("com.ibm.CORBA.RequestTimeout", "5"));
        assertFalse(orb.setProperty("no.such.property", "5"));
    }
}
