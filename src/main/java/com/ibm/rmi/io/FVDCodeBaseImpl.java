package com.ibm.rmi.io;

import java.io.Serializable;
import java.util.*;

/** The code base servant (SendingContext::CodeBase) over the RMI-IIOP value meta data; bases() is done here. */
public class FVDCodeBaseImpl extends com.sun.corba.ee.impl.io.FVDCodeBaseImpl {
    public FVDCodeBaseImpl() { super(ValueHandlerPool.createValueHandler()); }

    public void setPartnerVersion(int major, int minor, short extended) {}

    public com.sun.org.omg.CORBA.ValueDefPackage.FullValueDescription meta(String id) {
        com.sun.org.omg.CORBA.ValueDefPackage.FullValueDescription d = super.meta(id);
        for (org.omg.CORBA.ValueMember m : d.members)
            m.type_def = null; // a stub without a delegate: there is no interface repository
        return d;
    }

    public String[] bases(String id) {
        List<String> l = new ArrayList<>();
        try {
            for (Class<?> c = Class.forName(com.ibm.rmi.util.Utility.className(id)).getSuperclass(); Serializable.class.isAssignableFrom(c); c = c.getSuperclass())
                l.add(ValueHandlerPool.createValueHandler().getRMIRepositoryID(c));
        } catch (Exception e) {
            // not a class here: no bases
        }
        return l.toArray(new String[0]);
    }
}
