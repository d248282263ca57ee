package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** The CDR decoder behind every input stream of the ORB. */
public class CDRReader extends org.omg.CORBA_2_3.portable.InputStream {
    protected byte[] buf;
    protected int pos, end, base; // next index, end index, index of offset 0 (see CDRWriter)
    protected boolean little;
    protected int minor = 2;
    protected ORB orb;
    public ClassLoader loader; // for values read back (colocated streams), or null
    Charset cs, wcs;
    Map<Integer, TypeCode> tcs; // offset + shift -> TypeCode read
    int shift;

    public CDRReader(ORB orb, byte[] buf, int start, int base, int end, boolean little) {
        this.orb = orb;
        this.buf = buf;
        pos = start;
        this.base = base;
        this.end = end;
        this.little = little;
        setCodeSets(orb == null ? 0 : orb.getCharEncoding(), orb == null ? 0 : orb.getWCharEncoding());
    }

    public java.lang.Object readAnyOpt() { throw new NO_IMPLEMENT(); }
    public org.omg.CORBA.ORB orb() { return orb; }
    public void setGIOPMinor(int m) { minor = m; }

    public void setCodeSets(int c, int w) {
        cs = CDRWriter.charset(c, "UTF-8");
        wcs = CDRWriter.charset(w, "UTF-16");
    }

    public int available() { return end - pos; }

    /** Reads the byte-order octet that starts an encapsulation. */
    public void getEndian() {
        int b = read_octet();
        if ((b & ~1) != 0) throw new MARSHAL();
        little = b == 1;
    }

    /** Reads an encapsulation: a reader of it, past its byte-order octet. */
    public CDRReader read_encapsulation() {
        int n = chk(read_long()), at = pos;
        CDRReader e = new CDRReader(orb, buf, pos, pos, pos += n, false);
        e.minor = minor;
        e.cs = cs;
        e.wcs = wcs;
        e.loader = loader;
        e.tcs = tcs;
        e.shift = shift + at - base;
        e.getEndian();
        return e;
    }

    long rd(int n) {
        pos += base - pos & n - 1;
        pos += chk(n);
        long v = 0;
        for (int i = n; i > 0; i--)
            v = little ? v << 8 | buf[pos - n + i - 1] & 0xff : v << 8 | buf[pos - i] & 0xff;
        return v;
    }

    private int chk(int n) {
        if (n < 0 || n > end - pos) throw new MARSHAL();
        return n;
    }

    private byte[] bytes(int n) { return Arrays.copyOfRange(buf, pos, pos += chk(n)); }
    public boolean read_boolean() { return rd(1) != 0; }
    public char read_char() { return new String(bytes(1), cs).charAt(0); }
    private void noWchar() { if (minor == 0) throw new MARSHAL(); }

    public char read_wchar() {
        noWchar();
        return minor == 1 ? (char) rd(2) : new String(bytes((int) rd(1)), wcs).charAt(0);
    }

    public byte read_octet() { return (byte) rd(1); }
    public short read_short() { return (short) rd(2); }
    public short read_ushort() { return (short) rd(2); }
    public int read_long() { return (int) rd(4); }
    public int read_ulong() { return (int) rd(4); }
    public long read_longlong() { return rd(8); }
    public long read_ulonglong() { return rd(8); }
    public float read_float() { return Float.intBitsToFloat(read_long()); }
    public double read_double() { return Double.longBitsToDouble(rd(8)); }

    public String read_string() {
        int n = read_long();
        return n == 0 ? "" : new String(bytes(n), 0, n - 1, cs);
    }

    public String read_wstring() {
        noWchar();
        int n = read_long();
        if (minor > 1) return new String(bytes(n), wcs);
        char[] c = new char[chk(n)];
        read_wchar_array(c, 0, n);
        return new String(c, 0, Math.max(n - 1, 0));
    }

    public void read_boolean_array(boolean[] a, int o, int n) { while (n-- > 0) a[o++] = read_boolean(); }
    public void read_char_array(char[] a, int o, int n) { while (n-- > 0) a[o++] = read_char(); }
    public void read_wchar_array(char[] a, int o, int n) { while (n-- > 0) a[o++] = read_wchar(); }
    public void read_octet_array(byte[] a, int o, int n) { System.arraycopy(bytes(n), 0, a, o, n); }
    public void read_short_array(short[] a, int o, int n) { while (n-- > 0) a[o++] = read_short(); }
    public void read_ushort_array(short[] a, int o, int n) { read_short_array(a, o, n); }
    public void read_long_array(int[] a, int o, int n) { while (n-- > 0) a[o++] = read_long(); }
    public void read_ulong_array(int[] a, int o, int n) { read_long_array(a, o, n); }
    public void read_longlong_array(long[] a, int o, int n) { while (n-- > 0) a[o++] = rd(8); }
    public void read_ulonglong_array(long[] a, int o, int n) { read_longlong_array(a, o, n); }
    public void read_float_array(float[] a, int o, int n) { while (n-- > 0) a[o++] = read_float(); }
    public void read_double_array(double[] a, int o, int n) { while (n-- > 0) a[o++] = read_double(); }

    /** Reads a fixed with scale 0. */
    public BigDecimal read_fixed() {
        String s = "0";
        int b;
        do {
            s += (b = read_octet()) >> 4 & 15;
            if ((b & 15) < 10)
                s += b & 15;
        } while ((b & 15) < 10);
        return (b & 15) == 13 ? new BigDecimal(s).negate() : new BigDecimal(s);
    }

    public org.omg.CORBA.Object read_Object() {
        String id = read_string();
        int n = read_long();
        return n == 0 ? null : orb.IORToObject(new com.ibm.rmi.IOR(orb, id, n, this));
    }

    /** A stub of class c with the delegate of the reference read. */
    public org.omg.CORBA.Object read_Object(Class c) {
        org.omg.CORBA.Object o = read_Object();
        try {
            ObjectImpl s = (ObjectImpl) c.getDeclaredConstructor().newInstance();
            s._set_delegate(((ObjectImpl) o)._get_delegate());
            return s;
        } catch (Exception e) {
            return o;
        }
    }

    public Any read_any() {
        Any a = new AnyImpl(orb);
        a.read_value(this, read_TypeCode());
        return a;
    }

    /** A top-level TypeCode with an id goes through the ORB's TypeCode cache. */
    public TypeCode read_TypeCode() {
        if (tcs != null) return tc();
        tcs = new HashMap<>();
        TypeCode t;
        try {
            t = tc();
        } finally {
            tcs = null;
        }
        if (orb != null)
            try {
                TypeCodeImpl c = orb.getTypeCode(t.id());
                if (c != null && c.equal(t)) return c;
                if (t.id().length() > 0)
                    orb.setTypeCode(t.id(), (TypeCodeImpl) t);
            } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            }
        return t;
    }

    private TypeCode tc() {
        int k = read_long(), at = pos - base + shift - 4;
        if (k == -1) {
            TypeCode t = tcs.get(at + 4 + read_long());
            if (t == null) throw new MARSHAL();
            return t;
        }
        if (k == 18 || k == 27) return new TypeCodeImpl(orb, k, read_long());
        if (k == 28) return new TypeCodeImpl(orb, k, read_short(), read_short());
        if (k < 14 || k > 22 && k < 29 || k > 33) return TypeCodeImpl.get_primitive_tc(k);
        TypeCodeImpl t = new TypeCodeImpl(k);
        tcs.put(at, t);
        t.read(read_encapsulation());
        return t;
    }
}
