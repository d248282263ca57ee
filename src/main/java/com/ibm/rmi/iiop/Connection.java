package com.ibm.rmi.iiop;

/** STUB until the references issue: one GIOP connection. */
public class Connection {
}
