/*
 * Tests the Dynamic Invocation Interface with the test instance itself as the servant. Field
 * initializers give each instance two ORBs, and the client holds a reference to this object
 * through its string form. The calc operation records a in calls and replies with a+b as the
 * return, b*2 as the inout result and "s"+a as the out string. The fail operation replies with a
 * user exception of id ID. end destroys both ORBs after each test.
 */
package com.ibm.rmi.corba;

import static com.ibm.CORBA.iiop.UtilDelegateTest.orb;
import static org.junit.Assert.*;
import static org.omg.CORBA.TCKind.*;

import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.function.ThrowingRunnable;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** The test is the servant; object_to_string connects it. */
public class DIITest extends ObjectImpl implements InvokeHandler {
    static final String ID = "IDL:E:1.0";
    org.omg.CORBA.ORB server = orb(), client = orb();
    BlockingQueue<Integer> calls = new LinkedBlockingQueue<>();
    org.omg.CORBA.Object obj = client.string_to_object(server.object_to_string(this));

    public String[] _ids() {
        return new String[] {ID};
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        if (op.equals("fail")) {
            OutputStream o = rh.createExceptionReply();
            o.write_string(ID);
            return o;
        }
        if (!op.equals("calc"))
            throw new BAD_OPERATION();
        int a = in.read_long(), b = in.read_long();
        calls.add(a);
        OutputStream o = rh.createReply();
        o.write_long(a + b);
        o.write_long(b * 2);
        o.write_string("s" + a);
        return o;
    }

    @After
    public void end() {
        client.destroy();
        server.destroy();
    }

    /**
     * Builds a calc request with in a, inout b = a+1, an out string and a long return; with a=4
     * the reply is 9, b becomes 10 and the out string is s4.
     */
    Request calc(int a) {
        Request r = obj._request("calc");
        r.add_in_arg().insert_long(a);
        r.add_named_inout_arg("b").insert_long(a + 1);
        r.add_out_arg().type(client.get_primitive_tc(tk_string));
        r.set_return_type(client.get_primitive_tc(tk_long));
        return r;
    }

    Exception call(String op, ExceptionList el) {
        // Null context, arguments and result leave only the operation name and the expected
        // exceptions.
        Request r = obj._create_request(null, op, null, null, el, null);
        r.invoke();
        return r.env().exception();
    }

    @Test
    public void invoke() throws Exception {
        Request r = calc(4);
        r.invoke();
        assertEquals(9, r.return_value().extract_long());
        assertEquals(10, r.arguments().item(1).value().extract_long());
        assertEquals("s4", r.arguments().item(2).value().extract_string());

        ExceptionList el = client.create_exception_list();
        el.add(client.create_exception_tc(ID, "E", new StructMember[0]));
        // When the exception is listed, the reply is an UnknownUserException carrying its type.
        // Without a list it becomes UNKNOWN, and an operation the servant does not know raises
        // BAD_OPERATION.
        assertEquals(ID, ((UnknownUserException) call("fail", el)).except.type().id());
        assertTrue(call("fail", null) instanceof UNKNOWN);
        assertTrue(call("nope", el) instanceof BAD_OPERATION);
    }

    @Test(timeout = 9000)
    public void deferred() throws Exception {
        Request r = calc(1);
        r.send_deferred();
        // get_response waits for the reply, after which poll_response is true; calc(1) returns
        // 1+2=3.
        r.get_response();
        assertTrue(r.poll_response());
        assertEquals(3, r.return_value().extract_long());
    }

    @Test(timeout = 9000)
    public void multiple() throws Exception {
        Request[] rs = {calc(1), calc(2), calc(3)};
        client.send_multiple_requests_deferred(rs);
        Set<Request> got = new HashSet<>(Arrays.asList(rs));
        // Replies can arrive in any order, so each one is removed from the set of requests sent,
        // and the loop waits until the next reply is ready.
        for (Request r : rs) {
            assertTrue(got.remove(client.get_next_response()));
            while (!got.isEmpty() && !client.poll_next_response())
                Thread.sleep(5);
        }
        assertFalse(client.poll_next_response());
        // Oneway calls get no reply, so the test waits on calls instead: three deferred and two
        // oneway requests give five entries.
        client.send_multiple_requests_oneway(new Request[] {calc(8), calc(9)}); // send_oneway each
        for (int i = 0; i < 5; i++)
            calls.take();
    }

    @Test
    public void lists() throws Exception {
        NVList l = client.create_list(2);
        l.add(ARG_IN.value);
        l.add_item("b", ARG_OUT.value);
        Any v = client.create_any();
        l.add_value("c", v, ARG_INOUT.value);
        // Removing index 1 drops b, so the named inout value c moves to index 1.
        l.remove(1);
        assertEquals(ARG_IN.value, l.item(0).flags());
        assertSame(v, l.item(1).value());
        assertEquals(2, l.count());
        ExceptionList el = client.create_exception_list();
        ContextList cl = client.create_context_list();
        cl.add("x");
        cl.add("y");
        cl.remove(0);
        assertEquals("y", cl.item(0));
        // Each out-of-range index, including any index into an empty list, must raise Bounds.
        for (ThrowingRunnable c : new ThrowingRunnable[] {() -> l.item(2), () -> l.remove(-1), () -> el.item(0),
                () -> el.remove(0), () -> cl.item(1)})
            assertThrows(Bounds.class, c);
    }
}
