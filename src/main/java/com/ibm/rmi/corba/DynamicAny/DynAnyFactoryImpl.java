package com.ibm.rmi.corba.DynamicAny;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.TypeCode;
import org.omg.DynamicAny.DynAny;
import org.omg.DynamicAny.DynAnyFactory;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;

/** STUB until the DynAny issue. */
public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory {
    private final org.omg.CORBA.ORB orb;

    public DynAnyFactoryImpl(org.omg.CORBA.ORB orb) {
        this.orb = orb;
    }

    public DynAny create_dyn_any(Any value) throws InconsistentTypeCode {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public DynAny create_dyn_any_from_type_code(TypeCode type) throws InconsistentTypeCode {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
