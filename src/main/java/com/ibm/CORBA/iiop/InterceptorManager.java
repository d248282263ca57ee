package com.ibm.CORBA.iiop;

/** Runs the portable interceptors that ORB initializers register. */
public interface InterceptorManager {
}
