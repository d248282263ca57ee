package com.ibm.rmi.corba;

/** A cache of TypeCodes by repository id. */
public interface TypeCodeFactory {
    void setTypeCode(String id, TypeCodeImpl tc);

    TypeCodeImpl getTypeCode(String id);
}
