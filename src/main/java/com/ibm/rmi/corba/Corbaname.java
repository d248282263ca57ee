package com.ibm.rmi.corba;

/** STUB until the references issue. */
public class Corbaname extends Corbaloc {
    public Corbaname(String s) {
        super(s);
    }
}
