package com.ibm.CORBA.iiop;

/** The client side of an object reference. */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate {
    public abstract IOR marshal();
}
