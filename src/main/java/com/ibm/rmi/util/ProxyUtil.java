/*
 * Copies arguments for in-process calls by writing them all into one colocated CDR output stream
 * and reading them back, unless the pass-by-reference check says to return them unchanged.
 */
package com.ibm.rmi.util;

import com.ibm.CORBA.iiop.UtilDelegateImpl;
import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRReader;
import com.ibm.rmi.iiop.FragmentObserver;
import java.rmi.RemoteException;
import javax.rmi.CORBA.Util;
import org.omg.CORBA.SystemException;

/** Deep copies for colocated calls, through one colocated stream so that shared objects stay shared. */
public class ProxyUtil {
    public static Object copyObject(Object obj, org.omg.CORBA.ORB orb, ClassLoader loader, FragmentObserver fo)
        throws RemoteException {
        return copyObjects(new Object[] {obj}, orb, loader, fo, obj)[0];
    }

    /** passByRef is what UtilDelegateImpl.doPassByReference is asked about. */
    public static Object[] copyObjects(Object[] objs, org.omg.CORBA.ORB orb, ClassLoader loader,
                                       FragmentObserver fo, Object passByRef) throws RemoteException {
        // When passByRef is null, the whole array is what gets checked.
        if (UtilDelegateImpl.doPassByReference(passByRef == null ? objs : passByRef, orb))
            return objs;
        try {
            CDROutputStream out = (CDROutputStream) ((com.ibm.rmi.corba.ORB) orb).create_colocated_outputstream(
                fo, loader);
            for (Object o : objs)
                out.writeAnyOpt(o);
            CDRReader in = (CDRReader) out.create_input_stream();
            // The output buffer is released right after the input stream is created from it,
            // before any value is read back.
            out.releaseBuffer();
            // Cloning keeps the array's runtime element type; each slot is then overwritten with
            // its copy, in the order the values were written.
            Object[] copy = objs.clone();
            for (int i = 0; i < copy.length; i++)
                copy[i] = in.readAnyOpt();
            return copy;
        } catch (SystemException e) {
            // A CORBA system exception reaches the RMI caller as the RemoteException that Util
            // maps it to.
            throw Util.mapSystemException(e);
        }
    }
}
