/*
 * Serves this ORB's initial references to remote callers, reading the map held by
 * initialReferenceClient on every call.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** Answers get(id) and list() for other ORBs under the object key "INIT", from this ORB's initial references. */
public class BootstrapServer extends ObjectImpl implements InvokeHandler {
    private final ORB orb;

    public BootstrapServer(ORB orb) { this.orb = orb; }

    public String[] _ids() { return new String[] {"IDL:com.ibm/CORBA/BootstrapServer:1.0"}; }

    /**
     * Only "get" reads an id argument and replies with that reference; any other operation replies
     * with the list of names, leaving out LocalObject entries.
     */
    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        java.util.Map<String, org.omg.CORBA.Object> m = orb.initialReferenceClient.local;
        String id = op.equals("get") ? in.read_string() : null;
        OutputStream out = rh.createReply();
        if (id != null)
            out.write_Object(m.get(id));
        else
            StringSeqHelper.write(out, m.keySet().stream().filter(k -> !(m.get(k) instanceof LocalObject)).toArray(String[]::new));
        return out;
    }
}
