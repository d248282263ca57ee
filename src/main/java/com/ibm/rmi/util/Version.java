package com.ibm.rmi.util;

import com.ibm.CORBA.ras.Trc;

public class Version {
    private static final String CLASS = Version.class.getName();
    public static final int ORB_MAJOR = 1;
    public static final int ORB_MINOR = 7;

    public static void logVersions() {
        Trc.info("ORB version ", ORB_MAJOR + "." + ORB_MINOR, ", Java ", System.getProperty("java.version"),
                 " (", System.getProperty("java.vendor"), "), OS ", System.getProperty("os.name"), " ",
                 System.getProperty("os.version"), CLASS, "logVersions");
    }

    /** Nothing to check: the class files need Java 17, the release the ORB is built for. */
    public static void checkVersions() {}
}
