package com.ibm.rmi.util;

import java.rmi.server.RMIClassLoader;

public class JDKBridge {
    /** The class's codebase annotation: its loader's URLs or java.rmi.server.codebase. */
    public static String getCodebase(Class cls) {
        return RMIClassLoader.getClassAnnotation(cls);
    }

    /** java.rmi.server.useCodebaseOnly, true unless set to false. */
    public static boolean useCodebaseOnly() {
        return !"false".equalsIgnoreCase(System.getProperty("java.rmi.server.useCodebaseOnly"));
    }
}
