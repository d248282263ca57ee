/*
 * Public CDRReader subtype; the constructor passes buffer bounds, base and byte order through.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.CDRReader;

public class CDRInputStream extends CDRReader {
    public CDRInputStream(com.ibm.rmi.iiop.ORB orb, byte[] buf, int start, int base, int end, boolean little) {
        super(orb, buf, start, base, end, little);
    }
}
