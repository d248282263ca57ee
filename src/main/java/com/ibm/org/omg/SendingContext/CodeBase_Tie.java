package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/** STUB until the references issue: hands SendingContext::CodeBase calls to the servant. */
public class CodeBase_Tie extends ObjectImpl implements InvokeHandler {
    private final Object servant;

    public CodeBase_Tie(Object servant) {
        this.servant = servant;
    }

    public String[] _ids() {
        return new String[] {"IDL:omg.org/SendingContext/CodeBase:1.0"};
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
