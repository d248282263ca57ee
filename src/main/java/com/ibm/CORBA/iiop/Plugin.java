/*
 * Base type of ORB plugins; init defaults to doing nothing.
 */
package com.ibm.CORBA.iiop;

public interface Plugin {
    default void init(ORB orb) {}
}
