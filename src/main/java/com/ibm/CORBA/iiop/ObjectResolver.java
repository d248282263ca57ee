package com.ibm.CORBA.iiop;

/** The caller's: maps a key the ORB does not hold to an object. */
public interface ObjectResolver {
    org.omg.CORBA.Object resolve(UserKey key);
}
