/*
 * Abstract object reference giving a Profile and a stringified form.
 */
package com.ibm.CORBA.iiop;

public abstract class IOR {
    public abstract Profile getProfile();

    public abstract String stringify();
}
