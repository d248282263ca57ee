/*
 * Interface with no members, serving only as a type.
 */
package com.ibm.CORBA.iiop;

public interface InterceptorManager {
}
