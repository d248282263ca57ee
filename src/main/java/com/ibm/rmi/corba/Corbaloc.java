/*
 * Parses a corbaloc URL into IIOP profiles that share one object key, or into an initial-reference
 * id when the address is rir alone, then resolves it to an object reference.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.IOR;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.ORBPackage.InvalidName;

/** corbaloc:iiop:[1.x@]host[:port][,...]/key or corbaloc:rir:/id (key NameService when absent). */
public class Corbaloc implements ObjectURL {
    private final List<Profile> profiles = new ArrayList<>();
    private final String key;
    final String name;

    public Corbaloc(String s) {
        try {
            int h = s.indexOf('#'), slash;
            name = h < 0 ? "" : unescape(s.substring(h + 1));
            String body = s.substring(s.indexOf(':') + 1, h < 0 ? s.length() : h);
            // For "corbaloc:rir:" there is no slash, so the body is "rir:", the key is NameService
            // and no profile is made; resolve then asks resolve_initial_references.
            key = (slash = body.indexOf('/')) < 0 ? "NameService" : unescape(body.substring(slash + 1));
            String[] as = (slash < 0 ? body : body.substring(0, slash)).split(",", -1);
            for (String a : as)
                if (!a.equals("rir:") || as.length > 1) {
                    // An iiop address, or a bare one starting with ":", is passed on without its
                    // prefix, e.g. "iiop:1.2@host:2809" becomes "1.2@host:2809".
                    IIOPAddrImpl x = new IIOPAddrImpl(a.startsWith(":") || a.startsWith("iiop:") ? a.substring(a.indexOf(':') + 1) : "]");
                    profiles.add(new Profile(x.getHost(), x.getPort(), x.getMinor(), new ObjectKey(key.getBytes("ISO-8859-1")), null));
                }
        } catch (Exception e) {
            // Any failure while parsing becomes the same BAD_PARAM naming the whole URL.
            throw bad(s);
        }
    }

    public static BAD_PARAM bad(String s) {
        return new BAD_PARAM("Bad object URL: " + s, 1330446343, CompletionStatus.COMPLETED_NO);
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
            b.append(s.charAt(i) != '%' ? s.charAt(i) : (char) Integer.parseInt(s.substring(i + 1, (i += 2) + 1), 16));
        return b.toString();
    }

    public boolean isIOR() { return false; }

    public org.omg.CORBA.Object resolve(ORB orb) {
        try {
            return profiles.isEmpty() ? orb.resolve_initial_references(key) : ClientDelegate.object(orb, new IOR(orb, "", profiles.toArray()));
        } catch (InvalidName e) {
            throw bad(key);
        }
    }
}
