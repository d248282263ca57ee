/*
 * Adapts the com.ibm.rmi.corba ORB for the IIOP layer. It re-exposes protected superclass members
 * as public methods for the transport and reference classes, and lazily holds one ClientGIOP. It
 * also builds the CDR streams. Several stream factories take extra arguments that they drop, and
 * all the input-stream overloads end in the three-argument one.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.CDRInputStream;
import com.ibm.CORBA.iiop.IIOPOutputStream;
import com.ibm.rmi.ClientGIOP;

public abstract class ORB extends com.ibm.rmi.corba.ORB {
    private ClientGIOP clientGIOP;

    /**
     * Synchronized, so racing first calls create only one ClientGIOP; later calls return that same
     * instance.
     */
    protected synchronized ClientGIOP getClientGIOP() {
        return clientGIOP == null ? clientGIOP = new ClientGIOP(this) : clientGIOP;
    }

    // Protected members of com.ibm.rmi.corba.ORB that the transport and reference classes use.
    public com.ibm.CORBA.iiop.IOR getServantIOR(com.ibm.CORBA.iiop.PartnerVersion v) { return super.getServantIOR(v); }
    public org.omg.CORBA.portable.ObjectImpl getCodeBaseServant(com.ibm.CORBA.iiop.PartnerVersion v) { return super.getCodeBaseServant(v); }
    public com.ibm.CORBA.iiop.ServiceContext getPartnerServiceCtx() { return super.getPartnerServiceCtx(); }
    public com.ibm.rmi.CodeSetComponentInfo getCodeSetComponentInfo() {
        return (com.ibm.rmi.CodeSetComponentInfo) super.getCodeSetComponentInfo();
    }
    public int getFragmentSize() { return super.getFragmentSize(); }
    public int getBufferSize() { return super.getBufferSize(); }
    public int getSocketQueueDepth() { return super.getSocketQueueDepth(); }
    public com.ibm.CORBA.iiop.ObjectResolver getObjectResolver() { return super.getObjectResolver(); }
    public int getServerId() { return super.getServerId(); }
    public String getORBId() { return super.getORBId(); }

    public com.ibm.rmi.pi.InterceptorManager getPortableInterceptorManager() {
        return (com.ibm.rmi.pi.InterceptorManager) getInterceptorManager();
    }

    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream() {
        return new CDROutputStream(this);
    }

    protected IIOPOutputStream newOutputStream(Connection conn) {
        return new IIOPOutputStream(this, conn);
    }

    /**
     * Both v and bufferSize are ignored: the result equals the no-argument stream.
     */
    protected com.ibm.CORBA.iiop.CDROutputStream newOutputStream(int v, int bufferSize) {
        return newOutputStream();
    }

    protected CDRInputStream newInputStream(byte[] buf, int size) {
        return newInputStream(buf, size, false);
    }

    /**
     * Shared end point of the other input overloads; littleEndian picks the byte order the
     * CDRInputStream reads in.
     */
    protected CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian) {
        return new CDRInputStream(this, buf, 0, 0, size, littleEndian);
    }

    /**
     * msgType and spaceLeft are dropped; only the byte order is kept.
     */
    protected CDRInputStream newInputStream(byte[] buf, int size, boolean littleEndian, int msgType,
                                            int spaceLeft) {
        return newInputStream(buf, size, littleEndian);
    }

    /**
     * Drops msgType and spaceLeft and reads big-endian.
     */
    protected CDRInputStream newInputStream(byte[] buf, int size, int msgType, int spaceLeft) {
        return newInputStream(buf, size, false);
    }

    protected ColocatedOutputStream newOutputStream(FragmentObserver observer, ClassLoader appClassLoader) {
        return new ColocatedOutputStream(this, observer, appClassLoader);
    }
}
