package com.ibm.CORBA.iiop;

/**
 * Owns a set of ORB property names; the last manager to read a name through ORB.readProperties
 * owns it.
 */
public interface PropertyManager extends Plugin {
    String getProperty(String name);

    boolean setProperty(String name, String value);

    /** Tells this manager that newOwner now owns the name. */
    void override(String name, PropertyManager newOwner);
}
