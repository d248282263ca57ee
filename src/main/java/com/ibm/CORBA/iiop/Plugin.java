package com.ibm.CORBA.iiop;

public interface Plugin {
    void init(ORB orb);
}
