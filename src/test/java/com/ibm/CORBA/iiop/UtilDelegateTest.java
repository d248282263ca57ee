/*
 * Tests javax.rmi.CORBA.Util on the com.ibm.CORBA.iiop ORB. It covers value copying, abstract and
 * remote writes, a full remote call through a hand-written Tie and Stub, and the mapping of CORBA
 * and other exceptions to RMI ones. The orb helper fixes the ORB class and local host, then adds
 * extra name and value pairs; other test classes import it.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.*;
import java.io.Serializable;
import java.lang.Object;
import java.rmi.*;
import java.util.Properties;
import javax.rmi.CORBA.*;
import org.junit.Test;
import javax.transaction.*;
import org.omg.CORBA.*;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.*;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class UtilDelegateTest {
    /**
     * This single repository id is returned by both the Tie and the Stub.
     */
    static final String[] ID = {"RMI:H:0"};

    public static ORB orb(String... keyValues) { return orb(new String[0], keyValues); }

    public static ORB orb(String[] args, String... keyValues) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
        p.put("com.ibm.CORBA.LocalHost", "127.0.0.1");
        // keyValues alternate name and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2)
            p.put(keyValues[i], keyValues[i + 1]);
        return ORB.init(args, p);
    }

    public interface H extends Remote { Serializable hi(Serializable s) throws RemoteException; }
    // as rmic -iiop writes them
    public static class T extends ObjectImpl implements Tie {
        H t;
        public String[] _ids() { return ID; }
        public void setTarget(Remote r) { t = (H) r; }
        public Remote getTarget() { return t; }
        public org.omg.CORBA.Object thisObject() { return this; }
        public void deactivate() { _orb().disconnect(this); }
        public ORB orb() { return _orb(); }
        /**
         * Giving the Tie an ORB connects it to that ORB.
         */
        public void orb(ORB o) { o.connect(this); }
        public OutputStream _invoke(String m, org.omg.CORBA.portable.InputStream i, ResponseHandler h) {
            try {
                OutputStream o = (OutputStream) h.createReply();
                o.write_value(t.hi(((InputStream) i).read_value()));
                return o;
            } catch (RemoteException e) { throw new UnknownException(e); }
        }
    }
    /**
     * Sends hi with one value and reads one value back; any failure goes through
     * Util.wrapException.
     */
    public static class S extends Stub implements H {
        public String[] _ids() { return ID; }
        public Serializable hi(Serializable s) throws RemoteException {
            try {
                OutputStream o = (OutputStream) _request("hi", true);
                o.write_value(s);
                return ((InputStream) _invoke(o)).read_value();
            } catch (Exception e) { throw Util.wrapException(e); }
        }
    }

    /**
     * Two references to one array are copied once and the copy is shared by both slots. With
     * noLocalCopies the object itself comes back. The lambda H was never exported, so
     * writeRemoteObject throws INV_OBJREF.
     */
    @Test public void util() throws Exception {
        ORB b = orb(), n = orb("com.ibm.CORBA.iiop.noLocalCopies", "true");
        int[] a = {1};
        var c = Util.copyObjects(new Object[] {a, a}, b);
        assertTrue(c[0] != a && c[0] == c[1] && Util.copyObject(a, n) == a);
        var o = (OutputStream) b.create_output_stream();
        Util.writeAbstractObject(o, a);
        try { Util.writeRemoteObject(o, (H) x -> x); fail(); } catch (INV_OBJREF e) {}
        // The plain array written as an abstract interface reads back as an equal array.
        assertArrayEquals(a, (int[]) ((InputStream) o.create_input_stream()).read_abstract_interface());
        b.destroy(); n.destroy();
    }

    @Test public void call() throws Exception {
        ORB s = orb(), c = orb();
        // Returning the argument in both slots checks that sharing survives the trip; null makes
        // the servant throw.
        H h = x -> { if (x == null) throw new RemoteException(); return new Object[] {x, x}; };
        T t = new T();
        Util.registerTarget(t, h);
        // This is the KeepAlive thread that registering a target brings up; the test expects it to
        // stop after the unexport below.
        var k = Thread.getAllStackTraces().keySet().stream().filter(x -> x instanceof KeepAlive).findAny().get();
        S l = new S(), r = new S();
        // r reaches the Tie through its string form on the other ORB, so it is remote; l uses the
        // Tie's own delegate and is local.
        r._set_delegate(((ObjectImpl) c.string_to_object(s.object_to_string(t)))._get_delegate());
        l._set_delegate(t._get_delegate());
        assertTrue(Util.isLocal(l) && !Util.isLocal(r));
        var a = (Object[]) r.hi("v");
        assertTrue(a[0].equals("v") && a[0] == a[1]);
        // The servant's RemoteException comes back as a ServerException whose detail is that
        // exception.
        try { r.hi(null); fail(); } catch (ServerException e) { assertTrue(e.detail instanceof RemoteException); }
        Util.unexportObject(h);
        k.join(2000);
        assertFalse(k.isAlive());
        // Unexporting the same object a second time throws NoSuchObjectException.
        try { Util.unexportObject(h); fail(); } catch (NoSuchObjectException e) {}
        s.destroy(); c.destroy();
    }

    @Test public void mapping() {
        // Each row pairs an input with the RMI class it should become; system exceptions go
        // through mapSystemException and everything else through wrapException.
        Object[][] t = {{new UnknownException(new Error()), ServerError.class},
            {new UnknownException(new Exception()), UnexpectedException.class},
            {new UnknownException(new Throwable()), RemoteException.class}, {new COMM_FAILURE(), MarshalException.class},
            {new INV_OBJREF(), NoSuchObjectException.class}, {new NO_PERMISSION(), AccessException.class},
            {new MARSHAL(), MarshalException.class}, {new OBJECT_NOT_EXIST(), NoSuchObjectException.class},
            {new TRANSACTION_REQUIRED(), TransactionRequiredException.class}, {new INVALID_TRANSACTION(),
            InvalidTransactionException.class}, {new TRANSACTION_ROLLEDBACK(), TransactionRolledbackException.class},
            {new BAD_PARAM(), MarshalException.class}, {new Error(), ServerError.class}, {new Exception(), UnexpectedException.class},
            {new RemoteException(), ServerException.class}};
        for (Object[] r : t)
            assertEquals(r[1], (r[0] instanceof SystemException ? Util.mapSystemException((SystemException) r[0])
                : Util.wrapException((Throwable) r[0])).getClass());
        RemoteException e = Util.wrapException(new BAD_OPERATION(5, CompletionStatus.COMPLETED_MAYBE));
        // The message holds the exception name, the minor code in hex and the completion status,
        // and detail keeps the original.
        assertTrue(e.getMessage().startsWith("CORBA BAD_OPERATION 0x5 Maybe") && e.detail instanceof BAD_OPERATION);
        // This minor code on BAD_PARAM, the one throwNotSerializableForCorba uses, maps to a
        // detail of NotSerializableException.
        assertTrue(Util.mapSystemException(new BAD_PARAM(1330446342, CompletionStatus.COMPLETED_NO)).detail
            instanceof java.io.NotSerializableException);
        // Runtime exceptions, given directly or wrapped in UnknownException, are rethrown as they
        // are instead of being mapped.
        assertThrows(IllegalStateException.class, () -> Util.mapSystemException(new UnknownException(new IllegalStateException())));
        assertThrows(IllegalStateException.class, () -> Util.wrapException(new IllegalStateException()));
    }
}
