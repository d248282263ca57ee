package com.ibm.rmi.poa;

import org.omg.CORBA.LocalObject;

/** STUB until the POA issue: PortableServer::Current. */
public class POACurrent extends LocalObject {
}
