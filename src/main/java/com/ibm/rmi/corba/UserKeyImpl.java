/*
 * Wraps a byte array as a UserKey, returning the same array it was given.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.UserKey;

public class UserKeyImpl implements UserKey {
    private final byte[] bytes;

    public UserKeyImpl(byte[] bytes) { this.bytes = bytes; }

    public byte[] getBytes() { return bytes; }
}
