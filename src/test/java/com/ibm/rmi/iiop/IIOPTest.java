package com.ibm.rmi.iiop;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.iiop.ORB;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.CORBA.portable.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CosNaming.*;
import org.omg.PortableInterceptor.*;

/** Two ORBs over IIOP, and JacORB's name server in another JVM. The servant is an Echo, also an ORBInitializer. */
public class IIOPTest {
    /**
     * Every ORB made by orb, destroyed after each test.
     */
    List<ORB> orbs = new ArrayList<>();

    /**
     * Dynamic servant: _invoke reads the request by hand. As an ORBInitializer it registers a
     * fresh Echo as the initial reference Echo.
     */
    public static class Echo extends ObjectImpl implements InvokeHandler, ORBInitializer {
        public String[] _ids() { return new String[] {"IDL:Echo:1.0"}; }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // Reads in the order call writes: wstring, ulong count, then that many octets.
            String s = in.read_wstring();
            byte[] b = new byte[in.read_ulong()];
            in.read_octet_array(b, 0, b.length);
            // Each octet must equal its index cast to byte; op sys throws on the first octet, so
            // it needs at least one, and the minor 42 and COMPLETED_YES let the client check both
            // travel.
            for (int i = 0; i < b.length; i++)
                if (b[i] != (byte) i || op.equals("sys"))
                    throw new BAD_PARAM("x", 42, CompletionStatus.COMPLETED_YES);
            // sleep parks 3 s before replying, used by the timeout and shutdown cases.
            if (op.equals("sleep"))
                java.util.concurrent.locks.LockSupport.parkNanos(3000000000L);
            OutputStream o = rh.createReply();
            // The reply is the input string followed by the octet count, e.g. é中3000.
            o.write_wstring(s + b.length);
            return o;
        }

        public void pre_init(ORBInitInfo i) {
            try {
                i.register_initial_reference("Echo", new Echo());
            } catch (UserException e) {
            }
        }

        public void post_init(ORBInitInfo i) {}
    }

    /** An ORB on 127.0.0.1 with these properties (short names are com.ibm.CORBA ones) and -ORB arguments. */
    ORB orb(java.lang.Object... kv) {
        // Keys starting with - become argument pairs, keys starting with org are used as they are,
        // and any other key gets the com.ibm.CORBA. prefix; values may be objects, such as an
        // ObjectResolver.
        Properties p = new Properties();
        List<String> args = new ArrayList<>();
        // The ORB class is set explicitly, and both host properties pin the ORB to loopback.
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        p.put("com.ibm.CORBA.BootstrapHost", "127.0.0.1");
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i].toString().startsWith("-"))
                args.addAll(Arrays.asList((String) kv[i], (String) kv[i + 1]));
            else
                p.put(kv[i].toString().startsWith("org") ? kv[i] : "com.ibm.CORBA." + kv[i], kv[i + 1]);
        orbs.add((ORB) ORB.init(args.toArray(new String[0]), p));
        return orbs.get(orbs.size() - 1);
    }

    @After
    public void end() { orbs.forEach(ORB::destroy); }

    /** Sends the wstring "é中" and n octets; the Echo gives back "é中" + n. */
    static String call(Object obj, String op, int n) throws Exception {
        // A response-expected request; _invoke returns the reply stream, whose first item is the
        // echoed wstring.
        OutputStream out = ((ObjectImpl) obj)._request(op, true);
        out.write_wstring("\u00e9\u4e2d");
        out.write_ulong(n);
        for (int i = 0; i < n; i++)
            out.write_octet((byte) i);
        return ((ObjectImpl) obj)._invoke(out).read_wstring();
    }

    /**
     * 3000 octets wrap past 255 through the byte cast, and the reply must be é中3000.
     */
    static void ok(Object obj) throws Exception { assertEquals("\u00e9\u4e2d3000", call(obj, "echo", 3000)); }

    /**
     * Host and port of the ORB's listening IIOP profile, in the form corbaloc expects.
     */
    static String at(ORB o) { return "127.0.0.1:" + o.getTransport().getServerIIOPProfile().port; }

    /**
     * Port 0 lets the system pick a port, which is closed again before return; it is free then but
     * may be taken later.
     */
    public static int free() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String file(String line) throws IOException {
        File f = File.createTempFile("ref", ".txt");
        f.deleteOnExit();
        // The returned URI string is accepted by string_to_object.
        return Files.write(f.toPath(), line.getBytes()).toUri().toString();
    }

    @Test
    public void remoteCallDisconnectRegister() throws Exception {
        ORB s = orb(), c = orb();
        Echo e = new Echo(), late = new Echo();
        String ior = s.object_to_string(e);
        Object r = c.string_to_object(ior);
        ok(r);
        // The servant's system exception arrives with its minor code and completion status intact.
        BAD_PARAM x = assertThrows(BAD_PARAM.class, () -> call(r, "sys", 1));
        assertTrue(x.minor == 42 && x.completed == CompletionStatus.COMPLETED_YES);
        assertTrue(r._is_a("IDL:omg.org/CORBA/Object:1.0") && r._is_equivalent(c.string_to_object(ior)));
        assertFalse(r._is_a("IDL:X:1.0") || r._non_existent());
        // Two proxies made from the same IOR hash to the same value.
        assertEquals(r._hash(99), c.string_to_object(ior)._hash(99));
        // After disconnect both the remote proxy and the local servant raise OBJECT_NOT_EXIST,
        // while a fresh object_to_string makes e callable again.
        s.disconnect(e);
        assertThrows(OBJECT_NOT_EXIST.class, () -> ok(r));
        assertThrows(OBJECT_NOT_EXIST.class, () -> ok(e));
        ok(c.string_to_object(s.object_to_string(e)));
        // Registering late under a user key on s fails with OBJ_ADAPTER; s2 is given a resolver
        // that maps key g to late and null otherwise.
        assertThrows(OBJ_ADAPTER.class, () -> s.register(late, "k".getBytes(), null));
        ORB s2 = orb("ObjectResolver", (ObjectResolver) k -> new String(k.getBytes()).equals("g") ? late : null);
        s2.register(late, (Profile) null);
        s2.register(e, new com.ibm.rmi.corba.UserKeyImpl("g".getBytes()), null);
        ok(c.string_to_object(s2.object_to_string(late)));
        Object g = c.string_to_object(s2.object_to_string(e));
        // After unregister(e) the reference with key g still answers, since the resolver maps g to
        // late.
        s2.unregister(e);
        ok(g);
    }

    @Test
    public void strings() throws Exception {
        ORB s = orb(), c = orb("ORBWCharDefault", "UCS2");
        // A null object maps to an IOR that reads back as null; a local object cannot be
        // marshalled.
        assertNull(c.string_to_object(s.object_to_string(null)));
        assertThrows(MARSHAL.class, () -> s.object_to_string(new LocalObject() {}));
        // Two addresses: the first is a borrowed port with no listener, so the lookup is expected
        // to fall through to s.
        assertFalse(c.string_to_object("corbaloc:iiop:1.0@127.0.0.1:" + free() + ",:" + at(s) + "/INIT")._non_existent());
        assertEquals(0x10100, c.getTransport().getConnections().get(0).wcharCS); // no code set component
        // f2 is a file holding the URI of a file holding the IOR; two levels resolve, while three
        // levels (file(f2)) are rejected along with the malformed strings.
        String f2 = file(file(s.object_to_string(new Echo())));
        ok(c.string_to_object(f2));
        for (String bad : new String[] {file(f2), "foo", "corbaloc:x:h/k", "corbaloc:iiop:h:p/k", "IOR:0"})
            assertThrows(bad, BAD_PARAM.class, () -> c.string_to_object(bad));
    }

    @Test
    public void corbanameThroughJacORB() throws Exception {
        // Jars from jacorb.dir (default target/jacorb) go in front of the class path for the name
        // server.
        String cp = System.getProperty("java.class.path"), at = "127.0.0.1:" + free();
        for (File j : new File(System.getProperty("jacorb.dir", "target/jacorb")).getAbsoluteFile().listFiles())
            cp = j + File.pathSeparator + cp;
        // The name server runs in a temporary directory and listens on a borrowed port.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, "-Dorg.omg.CORBA.ORBClass=org.jacorb.orb.ORB",
            "-Dorg.omg.CORBA.ORBSingletonClass=org.jacorb.orb.ORBSingleton", "org.jacorb.naming.NameServer", "-ORBListenEndpoints",
            "iiop://" + at).directory(Files.createTempDirectory("ns").toFile()).start();
        try {
            ORB s = orb(), c = orb();
            NamingContextExt nc = null;
            // Polls up to 100 times, 100 ms apart, retrying while the server is still starting and
            // calls end in TRANSIENT.
            for (int i = 0; nc == null && i < 100; i++)
                try {
                    nc = NamingContextExtHelper.narrow(c.string_to_object("corbaloc::1.2@" + at + "/NameService"));
                } catch (TRANSIENT e) {
                    Thread.sleep(100);
                }
            // Echo is bound at a/b, then resolved with a corbaname URL.
            nc.bind_new_context(nc.to_name("a"));
            nc.rebind(nc.to_name("a/b"), c.string_to_object(s.object_to_string(new Echo())));
            ok(c.string_to_object("corbaname::" + at + "#a/b"));
        } finally {
            // The server process is killed whether or not the test passed.
            p.destroy();
        }
    }

    @Test
    public void initialReferences() throws Exception {
        // Echo as initializer registers an Echo initial reference on s.
        ORB s = orb("org.omg.PortableInterceptor.ORBInitializerClass." + Echo.class.getName(), "", "DisableOMG3681", "true");
        String at = at(s), ior = s.object_to_string(new Echo());
        ORB c = orb("BootstrapPort", at.substring(10));
        assertTrue(Arrays.asList(c.list_initial_services()).containsAll(List.of("Echo", "RootPOA", "POACurrent")));
        assertNotNull(c.resolve_initial_references("POACurrent"));
        ok(c.resolve_initial_references("Echo"));
        assertThrows(org.omg.CORBA.ORBPackage.InvalidName.class, () -> c.resolve_initial_references("Nobody"));
        // d gets A from -ORBInitRef, B from the ORBInitRef property and Echo through
        // -ORBDefaultInitRef pointing at s; corbaloc:rir: resolves each by name.
        ORB d = orb("-ORBInitRef", "A=" + ior, "-ORBDefaultInitRef", "corbaloc::1.0@" + at, "org.omg.CORBA.ORBInitRef.B", ior, "DisableOMG3681", "true");
        for (String id : new String[] {"A", "B", "Echo"})
            ok(d.string_to_object("corbaloc:rir:/" + id));
        // Initial references can also come from a file of name=IOR via InitialReferencesURL.
        ok(orb("InitialReferencesURL", file("U=" + ior), "SINOClient", "false").resolve_initial_references("U"));
    }

    @Test
    public void transportSettings() throws Exception {
        int port = free(), p2 = free();
        ORB s = orb("ListenerPort", "" + port, "ServerSocketQueueDepth", "60", "EnableServerKeepAlive", "true", "FragmentSize", "64");
        orb("org.omg.CORBA.ORBListenEndpoints", "iiop://127.0.0.1:" + p2);
        new Socket("127.0.0.1", port).close(); // both listeners started at init
        new Socket("127.0.0.1", p2).close();
        String ior = s.object_to_string(new Echo());
        // Split on spaces, each key=value is split on '=' and the two-element array becomes orb's
        // arguments; each setting gets its own client that must still finish the 3000-octet echo.
        for (String kv : ("FragmentSize=64 FragmentSize=0 MaxGIOPMinor=1 MaxGIOPMinor=0 GIOPAddressingDisposition=1 GIOPAddressingDisposition=2"
                          + " enableLocateRequest=true SendConnectionContexts=always ORBWCharDefault=UTF16 ConnectTimeout=5").split(" "))
            ok(orb((java.lang.Object[]) kv.split("=")).string_to_object(ior));
        // RequestTimeout 1 is shorter than Echo's 3 s park, so the call fails with COMM_FAILURE.
        assertThrows(COMM_FAILURE.class, () -> call(orb("RequestTimeout", "1").string_to_object(ior), "sleep", 0));
        // With multiplicity 2, 30 calls to one server are expected to use exactly two connections.
        ORB m = orb("ConnectionMultiplicity", "2", "MaxOpenConnections", "2", "MinOpenConnections", "1");
        for (int i = 0; i < 30; i++)
            ok(m.string_to_object(ior));
        assertEquals(2, m.getTransport().getConnections().size());
        ORB one = orb("MaxOpenConnections", "1");
        ok(one.string_to_object(ior));
        for (ORB o : new ORB[] {m, one}) { // MinOpenConnections 1, then unset
            // Reaching the second listener pushes each ORB past MaxOpenConnections; both are then
            // expected to hold one connection.
            o.string_to_object("corbaloc::127.0.0.1:" + p2 + "/INIT")._non_existent();
            assertEquals(1, o.getTransport().getConnections().size());
        }
        // Two retries 200 ms apart against a port with no listener take at least 400 ms before
        // TRANSIENT.
        long t = System.currentTimeMillis();
        ORB r = orb("requestRetriesCount", "2", "requestRetriesDelay", "200");
        assertThrows(TRANSIENT.class, () -> ok(r.string_to_object("corbaloc::127.0.0.1:" + free() + "/x")));
        assertTrue(System.currentTimeMillis() - t >= 400);
    }

    @Test
    public void codeBase() throws Exception {
        ORB s = orb(), c = orb();
        ok(c.string_to_object(s.object_to_string(new Echo())));
        javax.rmi.CORBA.ValueHandler vh = com.ibm.rmi.io.ValueHandlerPool.createValueHandler();
        for (ORB o : orbs) {
            // Each ORB's first connection exposes the peer's code-base object; bases,
            // implementation and meta are each asked about Integer's RMI repository id.
            ObjectImpl cb = (ObjectImpl) o.getTransport().getConnections().get(0).codeBase;
            InputStream[] in = new InputStream[3];
            for (int i = 0; i < 3; i++) {
                OutputStream out = cb._request(new String[] {"bases", "implementation", "meta"}[i], true);
                out.write_string(vh.getRMIRepositoryID(Integer.class));
                in[i] = cb._invoke(out);
            }
            // Integer's one direct base is Number; the implementation reply is only read, and meta
            // returns a full value description whose name ends in Integer.
            assertArrayEquals(new String[] {vh.getRMIRepositoryID(Number.class)}, StringSeqHelper.read(in[0]));
            in[1].read_string();
            assertTrue(org.omg.CORBA.ValueDefPackage.FullValueDescriptionHelper.read(in[2]).name.endsWith("Integer"));
        }
        // A proxy partner answers 0 for methods whose names end in Extended and 1 otherwise; the
        // servant chosen for it must differ from the one for a live connection.
        PartnerVersion old = (PartnerVersion) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {PartnerVersion.class}, (x, m, a) -> m.getName().endsWith("Extended") ? (java.lang.Object) (short) 0 : 1);
        assertNotSame(s.getCodeBaseServant(old), s.getCodeBaseServant(s.getTransport().getConnections().get(0)));
    }

    @Test
    public void shutdownAndTrace() throws Exception {
        File f = File.createTempFile("trace", ".log");
        f.deleteOnExit();
        // c traces to the file with CommTrace on, so the log should show GIOP sent, GIOP received
        // and the expected hex text.
        ORB s = orb(), c = orb("Debug", "true", "Debug.Output", f.getPath(), "CommTrace", "true");
        Object r = c.string_to_object(s.object_to_string(new Echo()));
        ok(r);
        // Logging is switched off before the file is read.
        com.ibm.CORBA.ras.Trc.logger().setLogging(false);
        String t = new String(Files.readAllBytes(f.toPath()));
        assertTrue(t.contains("GIOP sent") && t.contains("GIOP received") && t.contains("47494f50"));
        // A sleep call is in flight on another thread when shutdown(true) starts; it must still
        // complete with é中0, since no octets were sent.
        var sleep = new java.util.concurrent.FutureTask<>(() -> call(r, "sleep", 0));
        new Thread(sleep).start();
        Thread run = new Thread(s::run);
        run.start();
        // One second gives the sleep request time to reach the server before shutdown.
        Thread.sleep(1000);
        s.shutdown(true);
        assertEquals("\u00e9\u4e2d0", sleep.get());
        run.join(2000);
        assertFalse(run.isAlive());
        // After shutdown, calls on the old proxy fail with COMM_FAILURE or TRANSIENT.
        SystemException x = assertThrows(SystemException.class, () -> ok(r));
        assertTrue(x instanceof COMM_FAILURE || x instanceof TRANSIENT);
    }
}
