package com.ibm.rmi;

/** STUB until the references issue: the client side of GIOP. */
public class ClientGIOP {
    public ClientGIOP(com.ibm.rmi.iiop.ORB orb) {
    }
}
