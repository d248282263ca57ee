package com.ibm.CORBA.iiop;

/** STUB until the references issue: object key bytes. */
public class ObjectKey {
}
