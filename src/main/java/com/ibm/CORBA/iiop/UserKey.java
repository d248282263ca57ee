/*
 * Caller-chosen key bytes that ServerDelegate wraps inside an ObjectKey.
 */
package com.ibm.CORBA.iiop;

public interface UserKey {
    byte[] getBytes();
}
