/*
 * Plugin that is handed a read loop to run.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

public interface ReaderPool extends Plugin {
    void startReader(Runnable readLoop);
}
