/*
 * writeAnyOpt writes an object as an Any: the kind-32 TypeCode, then the object after
 * Utility.autoConnect, as an abstract interface.
 */
package com.ibm.rmi.iiop;

public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
    public CDROutputStream(ORB orb) { super(orb); }

    /** Writes a Java object the way javax.rmi.CORBA.Util.writeAny does. */
    public void writeAnyOpt(Object obj) {
        Object o = com.ibm.rmi.util.Utility.autoConnect(obj, orb, false);
        write_TypeCode(com.ibm.rmi.corba.TypeCodeImpl.get_primitive_tc(32));
        write_abstract_interface(o);
    }
}
