package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

/** Runs a connection's read loop on a thread of its own. */
public interface ReaderPool extends Plugin {
    void startReader(Runnable readLoop);
}
