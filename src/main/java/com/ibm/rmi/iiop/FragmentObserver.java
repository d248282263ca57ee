/*
 * Receives a completed fragment as its buffer and a length.
 */
package com.ibm.rmi.iiop;

public interface FragmentObserver {
    void fragmentCompleted(byte[] buf, int length);
}
