/*
 * Parses the address once in the constructor; a missing port is stored as -1 and reported as the
 * ORB's default initial services port.
 */
package com.ibm.rmi.corba;

import java.util.regex.*;
import org.omg.CORBA.*;

/** An IIOP address: "iiop://host:port" or "[iiop:][1.x@]host[:port]", the port 2809 by default. */
public class IIOPAddrImpl {
    private static final Pattern P = Pattern.compile("(?:iiop:(?://)?)?(?:1\\.(\\d)@)?(\\[[^\\]]*\\]|[^:\\[\\]]*)(?::(\\d{1,5}))?");
    private final String host;
    private final int port, minor;

    public IIOPAddrImpl(String addr) {
        Matcher m = P.matcher(addr.trim());
        // The pattern allows up to five digits, so ports from 65536 to 99999 are rejected here.
        if (!m.matches() || m.group(3) != null && Integer.parseInt(m.group(3)) > 65535)
            throw Corbaloc.bad(addr);
        minor = m.group(1) == null ? 0 : m.group(1).charAt(0) - '0';
        // Example: iiop:1.2@[::1]:900 gives minor 2, host ::1 and port 900; without a version the
        // minor is 0.
        host = m.group(2).replaceAll("[\\[\\]]", "");
        port = m.group(3) == null ? -1 : Integer.parseInt(m.group(3));
    }

    public String getHost() { return host; }

    public int getPort() { return port < 0 ? ORB.defaultInitialServicesPort : port; }

    public int getMinor() { return minor; }

    public boolean usingDefaultPort() { return port < 0; }
}
