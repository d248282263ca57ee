package com.ibm.rmi.util;

import org.omg.CORBA.portable.ValueFactory;

/** STUB until the RMI-IIOP issue. */
public class Utility {
    /** Forgets the stub cached for a Tie. */
    public static void purgeStubForTie(Object tie) {
    }

    public static ValueFactory getFactory(Class cls, String codebase, ClassLoader loader, String repId) {
        throw new org.omg.CORBA.MARSHAL("No value factory for " + repId);
    }

    public static Object autoConnect(Object obj, org.omg.CORBA.ORB orb, boolean convertToStub) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public static void throwNotSerializableForCorba(String className) {
        throw new org.omg.CORBA.BAD_PARAM("Not serializable: " + className, 1330446342,
                                          org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    }
}
