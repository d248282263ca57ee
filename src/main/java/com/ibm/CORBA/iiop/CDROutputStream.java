package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRWriter;

public class CDROutputStream extends CDRWriter {
    /** Writes the byte-order octet that starts an encapsulation. */
    public void putEndian() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public byte[] toByteArray() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    /** Gives the buffer back to the pool it came from. */
    public void releaseBuffer() {
    }
}
