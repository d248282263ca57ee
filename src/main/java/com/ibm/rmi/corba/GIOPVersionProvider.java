/*
 * A one-method contract reporting a highest GIOP minor version as a byte.
 */
package com.ibm.rmi.corba;

public interface GIOPVersionProvider {
    byte getMaxGIOPMinor();
}
