/*
 * Abstract base with no members, extended by com.ibm.rmi.CodeSetComponentInfo.
 */
package com.ibm.CORBA.iiop;

public abstract class CodeSetComponentInfo {
}
