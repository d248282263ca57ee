package com.ibm.CORBA.iiop;

/** Registers custom server subcontracts, in init, before the defaults. */
public interface SubcontractInit extends Plugin {
}
