/*
 * Single query reporting whether the URL form is a stringified IOR.
 */
package com.ibm.CORBA.iiop;

public interface ObjectURL {
    boolean isIOR();
}
