/*
 * Abstract pair of a numeric id and a byte array.
 */
package com.ibm.CORBA.iiop;

public abstract class ServiceContext {
    public abstract int getId();

    public abstract byte[] getData();
}
