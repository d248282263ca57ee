package com.ibm.rmi.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * An IIOP address: "iiop://host:port" or "[iiop:][1.x@]host[:port]", the port 2809 by default.
 */
public class IIOPAddrImpl {
    private String host;
    private int port = ORB.defaultInitialServicesPort;
    private boolean defaultPort = true;
    private int minor = 0;

    public IIOPAddrImpl(String addr) {
        String s = addr.trim();
        if (s.startsWith("iiop://"))
            s = s.substring(7);
        else if (s.startsWith("iiop:"))
            s = s.substring(5);
        int at = s.indexOf('@');
        if (at >= 0) {
            String v = s.substring(0, at);
            if (!v.matches("1\\.[0-9]"))
                throw bad(addr);
            minor = v.charAt(2) - '0';
            s = s.substring(at + 1);
        }
        int colon = s.startsWith("[") ? s.indexOf(':', s.indexOf(']')) : s.lastIndexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw bad(addr);
            }
            if (port < 0 || port > 65535)
                throw bad(addr);
            defaultPort = false;
            s = s.substring(0, colon);
        }
        host = s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
    }

    private static BAD_PARAM bad(String addr) {
        return new BAD_PARAM("Bad IIOP address: " + addr, 1330446343, CompletionStatus.COMPLETED_NO);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getMinor() {
        return minor;
    }

    public boolean usingDefaultPort() {
        return defaultPort;
    }
}
