/*
 * Tie exposing an InvokeHandler servant as a SendingContext CodeBase, which is also a RunTime;
 * each call is passed unchanged to the servant.
 */
package com.ibm.org.omg.SendingContext;

import org.omg.CORBA.portable.*;

public class CodeBase_Tie extends ObjectImpl implements InvokeHandler {
    private final InvokeHandler servant;

    public CodeBase_Tie(Object servant) { this.servant = (InvokeHandler) servant; }

    public String[] _ids() {
        return new String[] {"IDL:omg.org/SendingContext/CodeBase:1.0", "IDL:omg.org/SendingContext/RunTime:1.0"};
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) { return servant._invoke(op, in, rh); }
}
