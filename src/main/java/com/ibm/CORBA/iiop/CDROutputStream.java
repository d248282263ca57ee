/*
 * A CDRWriter that can start an encapsulation, copy out only its written bytes and return its
 * buffer to a pool.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRWriter;

public class CDROutputStream extends CDRWriter {
    public CDROutputStream(com.ibm.rmi.iiop.ORB orb) { super(orb); }

    /** Writes the byte-order octet that starts an encapsulation. */
    public void putEndian() { write_octet((byte) 0); }
    public byte[] toByteArray() { return java.util.Arrays.copyOf(buf, pos); }

    public void releaseBuffer() {
        if (pool != null)
            pool.put(buf);
        // Clearing pool means a repeated call puts the buffer back only once.
        pool = null;
    }
}
