package com.ibm.rmi.io;

import javax.rmi.CORBA.ValueHandler;

/** The RMI-IIOP ValueHandler: Java serialization over CDR, from the GlassFish ORB. */
public class ValueHandlerPool {
    public static ValueHandler createValueHandler() {
        return com.sun.corba.ee.impl.javax.rmi.CORBA.Util.getInstance().createValueHandler();
    }
}
