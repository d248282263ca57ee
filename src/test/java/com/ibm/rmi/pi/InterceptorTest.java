package com.ibm.rmi.pi;

import static org.junit.Assert.*;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.Current;

/** The test is the servant; client interceptors a, b, server one s and an IOR one log what they see. */
public class InterceptorTest extends ObjectImpl implements InvokeHandler {
    static String log;
    /**
     * One-shot forward target. b clears it before throwing ForwardRequest, so the retried request
     * is not forwarded again.
     */
    static org.omg.CORBA.Object fwd;
    static ORB s, c;

    public static class I extends LocalObject implements ORBInitializer, ClientRequestInterceptor, ServerRequestInterceptor, IORInterceptor {
        String n = "";

        public void pre_init(ORBInitInfo i) {}
        public void post_init(ORBInitInfo i) {
            // The first slot allocated is taken to be slot 0, the index that every get_slot and
            // set_slot call here uses.
            i.allocate_slot_id();
            try {
                for (String n : new String[] {"a", "b", "s"}) {
                    I x = new I();
                    x.n = n;
                    // Identity comparison works because n always comes from string literals, which
                    // are interned.
                    if (n == "s") i.add_server_request_interceptor(x); else i.add_client_request_interceptor(x);
                }
                i.add_ior_interceptor(this);
            } catch (Exception e) { throw new AssertionError(e); }
        }
        public String name() { return n; }
        /**
         * Runs when an ORB is destroyed. noLocalInterceptors expects "abs", the names a, b and s;
         * the initializer itself adds an empty name.
         */
        public void destroy() { log += n; }
        void log(RequestInfo r, String p) { log += n + r.operation() + p + " "; }
        /**
         * Returns "" when the call succeeds. Otherwise it returns the first two letters of the
         * system exception's class name, so a failing probe logs, for example, NO or BA.
         */
        static String no(Runnable r) {
            try { r.run(); return ""; } catch (SystemException e) { return e.getClass().getSimpleName().substring(0, 2); }
        }
        public void send_request(ClientRequestInfo r) throws ForwardRequest {
            // Only a probes the request info. For the DII request d, the extracted argument 20 is
            // appended before a's own entry, giving "20adBABA".
            log(r, n == "a" ? no(() -> log += r.arguments()[0].argument.extract_long()) + no(r::reply_status) + no(() -> r.get_effective_component(9)) : ">");
            if (n == "b" && r.operation().equals("x")) throw new NO_PERMISSION();
            if (n == "b" && fwd != null) { org.omg.CORBA.Object f = fwd; fwd = null; throw new ForwardRequest(f); }
            try {
                // When slot 0 holds no string, extraction fails and is swallowed, so no context 9
                // is sent.
                r.add_request_service_context(new ServiceContext(9, r.get_slot(0).extract_string().getBytes()), false);
            } catch (Exception e) { }
        }
        public void send_poll(ClientRequestInfo r) {}
        public void receive_reply(ClientRequestInfo r) {
            // Logs the result (NO when unavailable), the request id, the text of reply context 8
            // and the profile tag. It also logs whether target and effective target match, which
            // becomes false after a forward.
            log(r, "<" + no(() -> log += r.result().extract_string()) + r.request_id() + new String(r.get_reply_service_context(8).context_data) + r.effective_profile().tag
                + s.object_to_string(r.target()).equals(s.object_to_string(r.effective_target())));
        }
        /**
         * For an exception raised on the client side, such as b's NO_PERMISSION, no reply exists,
         * so the context 8 lookup fails and adds BA.
         */
        public void receive_exception(ClientRequestInfo r) { log(r, "!" + r.received_exception_id() + r.received_exception().type().kind().value() + no(() -> r.get_reply_service_context(8))); }
        public void receive_other(ClientRequestInfo r) { log(r, "~" + r.reply_status()); }
        public void receive_request_service_contexts(ServerRequestInfo r) {
            log(r, "1");
            try {
                Any a = s.create_any();
                a.insert_string(new String(r.get_request_service_context(9).context_data));
                r.set_slot(0, a);
            } catch (Exception e) { }
        }
        public void receive_request(ServerRequestInfo r) {
            // The trailing IN in the expected logs comes from the policy 17 lookup failing.
            // adapter_name joins to "" for objects connected to the ORB and to RootPOA/p under a
            // POA.
            log(r, "2" + r.target_most_derived_interface() + r.target_is_a("IDL:T:1.0") + String.join("/", r.adapter_name()) + no(() -> r.get_server_policy(17)));
        }
        public void send_reply(ServerRequestInfo r) {
            log(r, "3");
            r.add_reply_service_context(new ServiceContext(8, "R".getBytes()), false);
        }
        public void send_exception(ServerRequestInfo r) {
            try {
                log(r, "4" + r.sending_exception().type().id());
                r.add_reply_service_context(new ServiceContext(8, "E".getBytes()), false);
            } catch (Exception e) { }
        }
        public void send_other(ServerRequestInfo r) {}
        /**
         * Adds component 9 to each IOR the ORB builds. iorInterceptor looks for its encoding in a
         * stringified reference.
         */
        public void establish_components(IORInfo i) { i.add_ior_component(new TaggedComponent(9, "PIPI".getBytes())); }
    }

    public String[] _ids() { return new String[] {"IDL:T:1.0"}; }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        if (op.equals("y")) throw new BAD_OPERATION();
        try {
            op += ((Current) s.resolve_initial_references("PICurrent")).get_slot(0).extract_string();
        } catch (Exception e) { }
        // The check runs after the slot value is appended, so "u" gets an exception reply only
        // when no slot value arrived. The client then sees ApplicationException with id u.
        OutputStream o = op.equals("u") ? rh.createExceptionReply() : rh.createReply();
        o.write_string(op);
        return o;
    }

    static ORB orb(String noLocal) {
        return com.ibm.CORBA.iiop.UtilDelegateTest.orb("com.ibm.CORBA.NoLocalInterceptors", noLocal, "org.omg.PortableInterceptor.ORBInitializerClass." + I.class.getName(), "");
    }

    @Before
    public void start() {
        s = orb("false");
        c = orb("false");
        log = "";
    }

    @After
    public void end() {
        c.destroy();
        s.destroy();
    }

    /**
     * Retries the whole call on RemarshalException, which is how a location forward reaches this
     * caller.
     */
    static String call(org.omg.CORBA.Object o, String op) throws Exception {
        ObjectImpl t = (ObjectImpl) o;
        try {
            return t._invoke(t._request(op, true)).read_string();
        } catch (RemarshalException e) {
            return call(o, op);
        }
    }

    String call(String op) throws Exception {
        return call(c.string_to_object(s.object_to_string(this)), op);
    }

    @Test
    public void points() throws Exception {
        Any v = c.create_any();
        v.insert_string("v");
        ((Current) c.resolve_initial_references("PICurrent")).set_slot(0, v);
        assertEquals("ev", call("e"));
        Request q = c.string_to_object(s.object_to_string(this))._request("d");
        q.add_in_arg().insert_long(20);
        q.set_return_type(c.get_primitive_tc(TCKind.tk_string));
        q.invoke();
        // For call e, a logs NOBABA because all three probes fail, b logs >, and s logs points 1,
        // 2 and 3. b and then a see the reply with request id 1, context R, tag 0 and an unchanged
        // target.
        assertEquals("aeNOBABA be> se1 se2IDL:T:1.0trueIN se3 be<NO1R0true ae<NO1R0true 20adBABA bd> sd1 sd2IDL:T:1.0trueIN sd3 dvbd<2R0true dvad<2R0true ", log);
    }

    @Test
    public void exceptionsAndForward() throws Exception {
        assertThrows(NO_PERMISSION.class, () -> call("x"));
        assertThrows(BAD_OPERATION.class, () -> call("y"));
        assertThrows(ApplicationException.class, () -> call("u"));
        fwd = c.string_to_object(s.object_to_string(new InterceptorTest()));
        assertEquals("f", call("f"));
        // Request f is logged twice. First a sees receive_other with status 3. The retry to the
        // forward target then ends with target and effective target differing.
        assertTrue(log, log.contains("bx> ax!IDL:omg.org/CORBA/NO_PERMISSION:1.022BA ") && log.contains("sy4IDL:omg.org/CORBA/BAD_OPERATION:1.0 by!IDL:omg"
            + ".org/CORBA/BAD_OPERATION:1.022 ay!") && log.contains("su4u bu!u22 ") && log.endsWith("bf> af~3 afNOBABA bf> sf1 sf2IDL:T:1.0trueIN sf3 bf<NO5R0false af<NO5R0false "));
    }

    @Test
    public void noLocalInterceptors() throws Exception {
        ORB l = orb("true");
        l.connect(this);
        // With NoLocalInterceptors true, the local call passes no interceptor, so no slot value is
        // appended and only destroy writes to the log.
        assertEquals("e", call(this, "e"));
        l.destroy();
        assertEquals("abs", log);
    }

    @Test
    public void iorInterceptor() throws Exception {
        org.omg.PortableServer.POA p = org.omg.PortableServer.POAHelper.narrow(s.resolve_initial_references("RootPOA"));
        p = p.create_POA("p", null, new Policy[0]);
        assertTrue(s.object_to_string(p.create_reference("IDL:T:1.0")).contains("000000090000000450495049"));
        p.the_POAManager().activate();
        // The anonymous RunTimePOA servant has no operation e, so the call fails with
        // BAD_OPERATION after the server interceptor has logged the adapter name RootPOA/p.
        org.omg.CORBA.Object o = p.id_to_reference(p.activate_object(new org.omg.SendingContext.RunTimePOA() {}));
        assertThrows(BAD_OPERATION.class, () -> call(c.string_to_object(s.object_to_string(o)), "e"));
        assertTrue(log, log.matches("aeNOBA .*RootPOA/pIN .*"));
    }
}
