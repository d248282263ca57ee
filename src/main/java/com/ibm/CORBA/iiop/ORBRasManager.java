package com.ibm.CORBA.iiop;

import com.ibm.rmi.ras.TrcLogger;

/**
 * Creates the ORB's message and trace loggers; com.ibm.CORBA.RasManager names an implementation.
 */
public interface ORBRasManager {
    TrcLogger createOrbMsgLogger(String org, String prod, String comp, String name);

    TrcLogger createOrbTrcLogger(String org, String prod, String comp, String name);
}
