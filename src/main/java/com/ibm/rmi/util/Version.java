package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

public class Version {
    private static final String CLASS = Version.class.getName();
    /** The ORB's version, as sent to partners. */
    public static final int ORB_MAJOR = 1;
    public static final int ORB_MINOR = 7;
    /** The Java feature release the ORB is built for. */
    static final int JAVA_BUILT_FOR = 17;

    public static void logVersions() {
        if (Trc.enabled())
            Trc.info("ORB version ", ORB_MAJOR + "." + ORB_MINOR, ", Java ", System.getProperty("java.version"),
                     " (", System.getProperty("java.vendor"), "), OS ", System.getProperty("os.name"), " ",
                     System.getProperty("os.version"), CLASS, "logVersions");
    }

    public static void checkVersions() {
        if (Runtime.version().feature() < JAVA_BUILT_FOR)
            Trc.warn("Java ", System.getProperty("java.version"), " is older than Java ", Trc.str(JAVA_BUILT_FOR),
                     ", which the ORB is built for", CLASS, "checkVersions");
    }
}
