package com.ibm.rmi.iiop;

/** Receives each completed fragment of a colocated output stream. */
public interface FragmentObserver {
    void fragmentCompleted(byte[] buf, int length);
}
