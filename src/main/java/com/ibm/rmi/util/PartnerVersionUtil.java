package com.ibm.rmi.util;

/** Packs and reads the ORB version sent in the partner version context. */
public class PartnerVersionUtil {
    public static int pack(int major, int minor) { return (major << 16) | (minor & 0xffff); }

    public static int getORB_MAJOR() { return Version.ORB_MAJOR; }

    public static int getORB_MINOR() { return Version.ORB_MINOR; }

    public static boolean useWChar(int major, int minor) { return major > 1 || (major == 1 && minor >= 4); }
}
