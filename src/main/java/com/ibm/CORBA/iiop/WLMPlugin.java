package com.ibm.CORBA.iiop;

/** A host's plugin type; the ORB only finds and initialises it. */
public interface WLMPlugin extends Plugin {
}
