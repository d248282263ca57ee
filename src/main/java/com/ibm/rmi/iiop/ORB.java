package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.rmi.ClientGIOP;

/**
 * The stream and GIOP factories, and the ORB members that this package's classes need.
 */
public abstract class ORB extends com.ibm.rmi.corba.ORB {
    private ClientGIOP clientGIOP;

    protected synchronized ClientGIOP getClientGIOP() {
        return clientGIOP == null ? clientGIOP = new ClientGIOP(this) : clientGIOP;
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return new CDROutputStream(this);
    }

    protected IIOPOutputStream newOutputStream(Connection conn) {
        return new IIOPOutputStream(this, conn);
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int v, int bufferSize) {
        return new CDROutputStream(this);
    }

    protected CDRInputStream newInputStream(byte[] buf, int size) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    protected CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    protected CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian, int msgType,
                                            int spaceLeft) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    protected CDRInputStream newInputStream(byte[] buf, int size, int msgType, int spaceLeft) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    protected ColocatedOutputStream newOutputStream(FragmentObserver observer, ClassLoader appClassLoader) {
        return new ColocatedOutputStream(this, observer, appClassLoader);
    }
}
