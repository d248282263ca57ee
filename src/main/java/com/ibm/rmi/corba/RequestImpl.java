package com.ibm.rmi.corba;

/** STUB until the DII issue. */
public class RequestImpl extends org.omg.CORBA.Request {
    /** Invokes the request and records its result; AsynchInvoke runs this for deferred requests. */
    void completeRequest() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object target() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public java.lang.String operation() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.NVList arguments() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.NamedValue result() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Environment env() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.ExceptionList exceptions() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.ContextList contexts() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Context ctx() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void ctx(org.omg.CORBA.Context a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_in_arg() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_named_in_arg(java.lang.String a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_inout_arg() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_named_inout_arg(java.lang.String a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_out_arg() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_named_out_arg(java.lang.String a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void set_return_type(org.omg.CORBA.TypeCode a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any return_value() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void invoke() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void send_oneway() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void send_deferred() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean poll_response() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public void get_response() throws org.omg.CORBA.WrongTransaction {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
