/*
 * Gives back a new, plain TrcLogger for both the message and the trace logger, and ignores all
 * four naming arguments.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.iiop.ORBRasManager;

public class DefaultORBRasManager implements ORBRasManager {
    public TrcLogger createOrbMsgLogger(String org, String prod, String comp, String name) {
        return new TrcLogger();
    }

    public TrcLogger createOrbTrcLogger(String org, String prod, String comp, String name) {
        return new TrcLogger();
    }
}
