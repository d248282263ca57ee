package com.ibm.CORBA.iiop;

/** The ORB version a partner sent in its partner version service context. */
public interface PartnerVersion {
    int getPartnerMajor();

    int getPartnerMinor();

    short getPartnerExtended();
}
