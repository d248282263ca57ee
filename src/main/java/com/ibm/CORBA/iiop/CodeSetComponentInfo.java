package com.ibm.CORBA.iiop;

/** The TAG_CODE_SETS component: native char and wchar code sets. */
public abstract class CodeSetComponentInfo {
}
