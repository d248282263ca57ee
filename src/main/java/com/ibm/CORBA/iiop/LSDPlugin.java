package com.ibm.CORBA.iiop;

/** A host's plugin type; the ORB only finds and initialises it. */
public interface LSDPlugin extends Plugin {
}
