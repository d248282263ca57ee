/*
 * Plugin that runs submitted work and can be cleaned up.
 */
package com.ibm.CORBA.iiop;

public interface ThreadPool extends Plugin {
    void dispatch(Runnable work);

    void cleanup();
}
