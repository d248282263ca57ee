/*
 * Holds one exception from a dynamic invocation; setting replaces it and clear sets it back to
 * null.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.Environment;

public class EnvironmentImpl extends Environment {
    private Exception exception;

    public Exception exception() {
        return exception;
    }

    public void exception(Exception e) {
        exception = e;
    }

    public void clear() {
        exception = null;
    }
}
