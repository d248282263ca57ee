/*
 * Client-side delegate for an IOR: operations are marshalled and sent through the ORB's
 * ClientGIOP, toward a forwarded IOR once one was recorded. When a servant in this ORB was given,
 * is_a, non_existent and servant_preinvoke answer from it directly. object() wraps an IOR in a
 * minimal stub whose only type id is the IOR's own.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.IOR;
import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.CORBA.portable.*;

/** The client side of an IIOP reference: requests go through ClientGIOP; is_local when the servant is in this ORB. */
public class ClientDelegate extends com.ibm.CORBA.iiop.ClientSubcontract {
    private final ORB orb;
    private final IOR ior;
    /** The servant in this ORB, or null. */
    public final ObjectImpl servant;
    /** Set by a LOCATION_FORWARD. */
    public volatile IOR forward;
    public volatile boolean located;

    public ClientDelegate(ORB orb, IOR ior, ObjectImpl servant) {
        this.orb = orb;
        this.ior = ior;
        this.servant = servant;
    }

    /** A plain reference object for an IOR. */
    public static ObjectImpl object(ORB orb, IOR ior) {
        ObjectImpl o = new org.omg.CORBA_2_3.portable.ObjectImpl() {
            public String[] _ids() { return new String[] {ior.typeId}; }
        };
        o._set_delegate(new ClientDelegate(orb, ior, null));
        return o;
    }

    public IOR marshal() { return ior; }

    /**
     * Requests go to the forward address when one is set, while marshal always returns the IOR the
     * reference was made from.
     */
    public IOR target() { return forward != null ? forward : ior; }

    public org.omg.CORBA.ORB orb(Object self) { return orb; }

    public Object get_interface_def(Object self) { throw new NO_IMPLEMENT(); }

    public Object duplicate(Object self) { return self; }

    public void release(Object self) {}

    /** Calls op (with a string argument unless null) and returns the reply. */
    public InputStream call(String op, String arg) {
        // Retries the whole request on RemarshalException, building a fresh request each time; a
        // user exception in the reply becomes UNKNOWN carrying its repository id.
        while (true)
            try {
                OutputStream out = request(null, op, true);
                if (arg != null)
                    out.write_string(arg);
                return invoke(null, out);
            } catch (RemarshalException e) {
                // again
            } catch (ApplicationException e) {
                throw new UNKNOWN(e.getId());
            }
    }

    public boolean is_a(Object self, String id) {
        // A remote _is_a is sent only when id differs from the IOR's own type id.
        return servant != null ? com.ibm.CORBA.iiop.ServerDelegate.isA(servant._ids(), id)
            : id.equals(ior.typeId) || call("_is_a", id).read_boolean();
    }

    public boolean non_existent(Object self) {
        try {
            // A local servant always exists; a remote OBJECT_NOT_EXIST reply counts as
            // non-existent.
            return servant == null && call("_non_existent", null).read_boolean();
        } catch (OBJECT_NOT_EXIST e) {
            return true;
        }
    }

    public boolean is_equivalent(Object self, Object other) {
        try {
            // Any RuntimeException, such as other being null or having a different delegate class,
            // gives false.
            return self == other || ior.isEquivalent(((ClientDelegate) ((ObjectImpl) other)._get_delegate()).ior);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public int hash(Object self, int max) {
        com.ibm.CORBA.iiop.Profile p = ior.getProfile();
        // The key hash times 31 plus the port, masked to non-negative, is taken modulo max + 1:
        // key hash 10, port 900 and max 99 give 1210 % 100 = 10.
        return p == null ? 0 : (int) ((p.getObjectKeyObject().hashCode() * 31L + p.port & 0x7fffffff) % (max + 1L));
    }

    public Request request(Object self, String op) {
        return new RequestImpl(orb, self, null, op, null, null, null, null);
    }

    public Request create_request(Object self, Context ctx, String op, NVList args, NamedValue result) {
        return new RequestImpl(orb, self, ctx, op, args, result, null, null);
    }

    public Request create_request(Object self, Context ctx, String op, NVList args, NamedValue result, ExceptionList el, ContextList cl) {
        return new RequestImpl(orb, self, ctx, op, args, result, el, cl);
    }

    public OutputStream request(Object self, String op, boolean responseExpected) {
        return orb.getClientGIOP().request(this, op, responseExpected);
    }

    public InputStream invoke(Object self, OutputStream out) throws ApplicationException, RemarshalException {
        return orb.getClientGIOP().invoke(this, out);
    }

    public void releaseReply(Object self, InputStream in) {}

    public boolean is_local(Object self) { return servant != null; }

    public ServantObject servant_preinvoke(Object self, String op, Class expectedType) {
        // A Tie is unwrapped to its target; null is returned when there is no servant or it is not
        // of expectedType, so the local call is refused.
        java.lang.Object s = servant instanceof javax.rmi.CORBA.Tie ? ((javax.rmi.CORBA.Tie) servant).getTarget() : servant;
        ServantObject so = new com.ibm.CORBA.iiop.ServantObject();
        so.servant = s;
        return s == null || expectedType != null && !expectedType.isInstance(s) ? null : so;
    }

    public String toString(Object self) { return ior.stringify(); }
}
