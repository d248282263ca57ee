package com.ibm.rmi.util;

import com.ibm.rmi.iiop.FragmentObserver;

/** STUB until the RMI-IIOP issue: deep copies through a colocated stream. */
public class ProxyUtil {
    public static Object copyObject(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, FragmentObserver fo) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public static Object[] copyObjects(Object[] objs, org.omg.CORBA.ORB orb, ClassLoader loader,
                                       FragmentObserver fo, Object unused) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
