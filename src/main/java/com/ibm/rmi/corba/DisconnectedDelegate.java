/*
 * Backs a reference with the null IOR and no connection; any request fails at once with
 * OBJECT_NOT_EXIST, marked COMPLETED_NO.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.*;

public class DisconnectedDelegate extends ClientDelegate {
    public DisconnectedDelegate() { super(null, com.ibm.rmi.IOR.NULL, null); }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self, String op, boolean responseExpected) {
        throw new OBJECT_NOT_EXIST("Object is disconnected", 0, CompletionStatus.COMPLETED_NO);
    }
}
