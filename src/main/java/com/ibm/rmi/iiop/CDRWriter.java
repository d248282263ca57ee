package com.ibm.rmi.iiop;

/** STUB until the data-plane issue: the CDR encoder. */
public class CDRWriter extends org.omg.CORBA_2_3.portable.OutputStream {
    public static int getDefaultBufferSize() {
        return 1024;
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_boolean(boolean a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_char(char a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_wchar(char a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_octet(byte a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_short(short a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_ushort(short a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_long(int a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_ulong(int a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_longlong(long a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_ulonglong(long a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_float(float a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_double(double a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_string(java.lang.String a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_wstring(java.lang.String a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_boolean_array(boolean[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_char_array(char[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_wchar_array(char[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_octet_array(byte[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_short_array(short[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_ushort_array(short[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_long_array(int[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_ulong_array(int[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_longlong_array(long[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_ulonglong_array(long[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_float_array(float[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_double_array(double[] a0, int a1, int a2) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_Object(org.omg.CORBA.Object a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_TypeCode(org.omg.CORBA.TypeCode a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public void write_any(org.omg.CORBA.Any a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
