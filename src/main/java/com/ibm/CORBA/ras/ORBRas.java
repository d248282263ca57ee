package com.ibm.CORBA.ras;

import com.ibm.rmi.ras.TrcLogger;

public class ORBRas {
    /** Kept equal to the trace logger's state. */
    public static boolean isTrcLogging;
    public static TrcLogger orbTrcLogger;
}
