package com.ibm.rmi.util;

import java.rmi.Remote;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ValueFactory;

/** RMI-IIOP helpers: value factories by repository id, and exported Remotes as references. */
public class Utility {
    /** No stubs are cached for Ties (a Tie's thisObject is its reference), so there is nothing to purge. */
    public static void purgeStubForTie(Object tie) {
    }

    /** The ...DefaultFactory class of the value class that an IDL:/RMI: repository id names. */
    public static ValueFactory getFactory(Class cls, String codebase, ClassLoader loader, String repId) {
        String name = className(repId);
        if (name != null) {
            name += "DefaultFactory";
            Class f = ClassCache.get(name, Thread.currentThread().getContextClassLoader());
            try {
                if (f != null && ValueFactory.class.isAssignableFrom(f))
                    return (ValueFactory) f.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new MARSHAL("Cannot create " + name + ": " + e, 0, CompletionStatus.COMPLETED_MAYBE);
            }
        }
        throw new MARSHAL("No value factory for " + repId, 0, CompletionStatus.COMPLETED_MAYBE);
    }

    /** The Java class name an IDL: or RMI: repository id stands for, or null. */
    public static String className(String id) {
        if (id == null)
            return null;
        int end = id.lastIndexOf(':');
        if (id.startsWith("RMI:")) {
            String n = id.substring(4, id.indexOf(':', 4) < 0 ? id.length() : id.indexOf(':', 4));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < n.length(); i++)
                if (n.startsWith("\\U", i)) {
                    b.append((char) Integer.parseInt(n.substring(i + 2, i + 6), 16));
                    i += 5;
                } else
                    b.append(n.charAt(i));
            return b.toString();
        }
        if (!id.startsWith("IDL:") || end < 4)
            return null;
        String[] parts = id.substring(4, end).split("/");
        StringBuilder b = new StringBuilder();
        if (parts[0].indexOf('.') > 0) {
            // a prefix such as omg.org becomes the leading packages org.omg
            String[] p = parts[0].split("\\.");
            for (int i = p.length - 1; i >= 0; i--)
                b.append(p[i]).append('.');
            parts[0] = null;
        }
        for (String s : parts)
            if (s != null)
                b.append(s).append('.');
        return b.substring(0, b.length() - 1);
    }

    /**
     * An exported Remote becomes its Tie's reference, connected to orb when the Tie has no ORB yet;
     * INV_OBJREF when a Remote that is no CORBA object is not exported. Other objects come back as they are.
     */
    public static Object autoConnect(Object obj, org.omg.CORBA.ORB orb, boolean convertToStub) {
        if (!(obj instanceof Remote) || obj instanceof org.omg.CORBA.Object)
            return obj;
        Tie tie = Util.getTie((Remote) obj);
        if (tie == null)
            throw new org.omg.CORBA.INV_OBJREF("Remote object not exported: " + obj.getClass().getName(), 0,
                                               CompletionStatus.COMPLETED_NO);
        try {
            if (tie.orb() != null)
                return tie.thisObject();
        } catch (SystemException e) {
            // the Tie has no ORB yet
        }
        tie.orb(orb);
        return tie.thisObject();
    }

    public static void throwNotSerializableForCorba(String className) {
        throw new org.omg.CORBA.BAD_PARAM("Not serializable: " + className, 1330446342,
                                          org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    }
}
