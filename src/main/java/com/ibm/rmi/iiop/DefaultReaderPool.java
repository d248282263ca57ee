package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.ReaderPool;

/** The default ReaderPool: a daemon thread for each connection's read loop. */
public class DefaultReaderPool implements ReaderPool {
    public void startReader(Runnable readLoop) {
        Thread t = new Thread(readLoop, "ORB.reader");
        t.setDaemon(true);
        t.start();
    }
}
