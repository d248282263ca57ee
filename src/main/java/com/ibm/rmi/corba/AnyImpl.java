/*
 * Implements a CORBA Any whose value is held in one of two ways: as a CDROutputStream holding the
 * encoded value, or as the object itself for values, boxes, abstract interfaces, object references
 * and Streamables. Each insert_ method resets the type, writes into a fresh stream stored as the
 * value, and the matching extract_ method checks the unaliased kind before re-reading that stream.
 * read_value and write_value move values between streams by walking the TypeCode in cp, which
 * copies one value field by field in wire order.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDROutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** An Any: its value is kept CDR-encoded, or as the object reference or Streamable inserted. */
public class AnyImpl extends Any {
    private final org.omg.CORBA.ORB orb;
    /**
     * Starts as the null TypeCode (kind 0) with no value; v null means nothing was inserted.
     */
    private TypeCode tc = TypeCodeImpl.get_primitive_tc(0);
    private java.lang.Object v;

    public AnyImpl(org.omg.CORBA.ORB orb) { this.orb = orb; }
    private CDROutputStream out() { return new CDROutputStream((com.ibm.rmi.iiop.ORB) orb); }
    private int kind() { return TypeCodeImpl.unaliased(tc).kind().value(); }

    /**
     * Encodes any Any, this one included, into fresh bytes; equal and the union label match in cp
     * compare these bytes.
     */
    private byte[] encoded(Any a) {
        CDROutputStream o = out();
        a.write_value(o);
        return o.toByteArray();
    }

    /**
     * type() clears v first, so the new stream becomes the whole value; the caller writes the
     * primitive into it.
     */
    private CDROutputStream writer(int k) {
        type(TypeCodeImpl.get_primitive_tc(k));
        return (CDROutputStream) (v = out());
    }

    /**
     * Compares the unaliased kind, so an alias of short still extracts as a short; a wrong kind or
     * no value gives BAD_OPERATION.
     */
    private InputStream reader(int k) {
        if (kind() != k || v == null) throw new BAD_OPERATION();
        return create_input_stream();
    }

    /**
     * Two Anys are equal only when their TypeCodes match and their encodings are byte for byte the
     * same, e.g. two longs both holding 5.
     */
    public boolean equal(Any a) { return tc.equal(a.type()) && Arrays.equals(encoded(this), encoded(a)); }
    public TypeCode type() { return tc; }

    public void type(TypeCode t) {
        tc = t;
        v = null;
    }

    /**
     * tc and v are set only after the copy succeeds, so a MARSHAL or BAD_TYPECODE from cp leaves
     * the old contents in place.
     */
    public void read_value(InputStream in, TypeCode t) {
        int k = t.kind().value();
        if (k == 29 || k == 30 || k == 32) { // a value is kept as the object, so indirections to it can be read
            org.omg.CORBA_2_3.portable.InputStream i = (org.omg.CORBA_2_3.portable.InputStream) in;
            v = k == 32 ? i.read_abstract_interface() : i.read_value();
            tc = t;
            return;
        }
        CDROutputStream w = out();
        copy(t, in, w);
        tc = t;
        v = w;
    }

    /**
     * Order matters: value and box kinds are tested before Streamable because an IDL value also
     * implements Streamable but must be written with its header. An encoded value is copied out by
     * re-reading its stream under tc.
     */
    public void write_value(OutputStream out) {
        if (v instanceof CDROutputStream)
            copy(tc, ((CDROutputStream) v).create_input_stream(), out);
        else if (kind() == 29 || kind() == 30) // an IDL value is Streamable too, but goes with its value header (a box: by its id)
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) v, id());
        else if (v instanceof Streamable)
            ((Streamable) v)._write(out);
        else if (kind() == 14)
            out.write_Object((org.omg.CORBA.Object) v);
        else if (kind() == 32)
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(v);
    }

    /**
     * A TypeCode without an id raises BadKind, reported as BAD_TYPECODE.
     */
    private String id() {
        try {
            return TypeCodeImpl.unaliased(tc).id();
        } catch (UserException e) {
            throw new BAD_TYPECODE();
        }
    }

    public OutputStream create_output_stream() { return out(); }

    /**
     * An object-held value is first encoded into a new stream; an encoded value is read from the
     * stream already held.
     */
    public InputStream create_input_stream() {
        CDROutputStream w = v instanceof CDROutputStream ? (CDROutputStream) v : out();
        if (w != v)
            write_value(w);
        return w.create_input_stream();
    }

    /**
     * Wraps the checked BadKind and Bounds exceptions that TypeCode accessors throw into
     * BAD_TYPECODE.
     */
    private static void copy(TypeCode t, InputStream i, OutputStream o) {
        try {
            cp(t, i, o);
        } catch (UserException e) {
            throw new BAD_TYPECODE();
        }
    }

    /**
     * Copies one value of TypeCode t by its standard TCKind number; kinds without a case, such as
     * Principal or long double, end in MARSHAL.
     */
    private static void cp(TypeCode t, InputStream i, OutputStream o) throws UserException {
        int k = t.kind().value(), n = 0;
        switch (k) {
        case 0: case 1: return;
        case 8: case 10: o.write_octet(i.read_octet()); return;
        case 2: case 4: o.write_short(i.read_short()); return;
        // float and enum are moved as 4-byte longs, since only their bits are copied.
        case 3: case 5: case 6: case 17: o.write_long(i.read_long()); return;
        // double is moved as an 8-byte longlong for the same reason.
        case 7: case 23: case 24: o.write_longlong(i.read_longlong()); return;
        case 9: o.write_char(i.read_char()); return;
        case 11: o.write_any(i.read_any()); return;
        case 12: o.write_TypeCode(i.read_TypeCode()); return;
        case 14: o.write_Object(i.read_Object()); return;
        case 18: o.write_string(i.read_string()); return;
        case 26: o.write_wchar(i.read_wchar()); return;
        case 27: o.write_wstring(i.read_wstring()); return;
        case 28:
            ((CDROutputStream) o).write_fixed(i.read_fixed().movePointLeft(t.fixed_scale()), t.fixed_digits(), t.fixed_scale());
            return;
        case 29: case 30: // an IDL value: neither chunked nor shared
            // n is the value tag: 0 is a null value with nothing after it, and any other tag must
            // be 0x7fffff00 plus bits 1 and 2 only, so chunked and indirection tags give MARSHAL.
            o.write_long(n = i.read_long());
            if (n != 0 && (n & ~3) != 0x7fffff00) throw new MARSHAL();
            // Bit 1 means a codebase URL string follows; bit 2 means one repository id string
            // follows, e.g. 0x7fffff02 carries just the id.
            if ((n & 1) != 0)
                o.write_string(i.read_string());
            if ((n & 2) != 0)
                o.write_string(i.read_string());
            if (n != 0)
                state(t, i, o);
            return;
        case 32:
            ((org.omg.CORBA_2_3.portable.OutputStream) o).write_abstract_interface(((org.omg.CORBA_2_3.portable.InputStream) i).read_abstract_interface());
            return;
        case 21: cp(t.content_type(), i, o); return;
        // The sequence length is written and then falls through to the loop below with n as the
        // count; an array takes its count from the TypeCode instead.
        case 19: o.write_ulong(n = i.read_ulong());
        case 20:
            for (n = k == 20 ? t.length() : n; n > 0; n--)
                cp(t.content_type(), i, o);
            return;
        // An exception's repository id is copied, then falls through to copy its members like a
        // struct, starting with n at 0.
        case 22: o.write_string(i.read_string());
        case 15:
            for (; n < t.member_count(); n++)
                cp(t.member_type(n), i, o);
            return;
        case 16:
            // The discriminator is decoded into a scratch Any and written out; its bytes are then
            // compared with each label's encoding.
            AnyImpl d = new AnyImpl(null);
            d.read_value(i, t.discriminator_type());
            d.write_value(o);
            byte[] b = d.encoded(d);
            int m = t.default_index();
            // The search runs from the last member down and skips the default label, so the lowest
            // matching index wins; with no match, default_index is used, and -1 copies no member.
            for (n = t.member_count(); --n >= 0;)
                if (n != t.default_index() && Arrays.equals(b, d.encoded(t.member_label(n))))
                    m = n;
            if (m >= 0)
                cp(t.member_type(m), i, o);
            return;
        }
        throw new MARSHAL();
    }

    /**
     * A box copies its content; a valuetype copies its concrete base's state first, only when that
     * base is a value, then its own members, matching the wire order.
     */
    private static void state(TypeCode t, InputStream i, OutputStream o) throws UserException {
        if (t.kind().value() == 30)
            cp(t.content_type(), i, o);
        else {
            TypeCode b = t.concrete_base_type();
            if (b != null && b.kind().value() == 29)
                state(b, i, o);
            for (int j = 0; j < t.member_count(); j++)
                cp(t.member_type(j), i, o);
        }
    }

    public short extract_short() { return reader(2).read_short(); }
    public void insert_short(short x) { writer(2).write_short(x); }
    public int extract_long() { return reader(3).read_long(); }
    public void insert_long(int x) { writer(3).write_long(x); }
    public long extract_longlong() { return reader(23).read_longlong(); }
    public void insert_longlong(long x) { writer(23).write_longlong(x); }
    public short extract_ushort() { return reader(4).read_ushort(); }
    public void insert_ushort(short x) { writer(4).write_ushort(x); }
    public int extract_ulong() { return reader(5).read_ulong(); }
    public void insert_ulong(int x) { writer(5).write_ulong(x); }
    public long extract_ulonglong() { return reader(24).read_ulonglong(); }
    public void insert_ulonglong(long x) { writer(24).write_ulonglong(x); }
    public float extract_float() { return reader(6).read_float(); }
    public void insert_float(float x) { writer(6).write_float(x); }
    public double extract_double() { return reader(7).read_double(); }
    public void insert_double(double x) { writer(7).write_double(x); }
    public boolean extract_boolean() { return reader(8).read_boolean(); }
    public void insert_boolean(boolean x) { writer(8).write_boolean(x); }
    public char extract_char() { return reader(9).read_char(); }
    public void insert_char(char x) { writer(9).write_char(x); }
    public char extract_wchar() { return reader(26).read_wchar(); }
    public void insert_wchar(char x) { writer(26).write_wchar(x); }
    public byte extract_octet() { return reader(10).read_octet(); }
    public void insert_octet(byte x) { writer(10).write_octet(x); }
    public Any extract_any() { return reader(11).read_any(); }
    public void insert_any(Any x) { writer(11).write_any(x); }
    public String extract_string() { return reader(18).read_string(); }
    public void insert_string(String x) { writer(18).write_string(x); }
    public String extract_wstring() { return reader(27).read_wstring(); }
    public void insert_wstring(String x) { writer(27).write_wstring(x); }
    public TypeCode extract_TypeCode() { return reader(12).read_TypeCode(); }
    public void insert_TypeCode(TypeCode x) { writer(12).write_TypeCode(x); }
    public Serializable extract_Value() {
        // Allowed for values, boxes and abstract interfaces; a null value is returned as null.
        if (kind() != 29 && kind() != 30 && kind() != 32 || v != null && !(v instanceof Serializable))
            throw new BAD_OPERATION();
        return (Serializable) v;
    }

    public void insert_Value(Serializable x) {
        // A null value is typed as an abstract interface; a non-Streamable value gets a value
        // TypeCode built from its RMI repository id with no members.
        TypeCode t = TypeCodeImpl.get_primitive_tc(32); // for null
        if (x instanceof StreamableValue)
            t = ((StreamableValue) x)._type();
        else if (x != null)
            t = orb.create_value_tc(com.ibm.rmi.io.ValueHandlerPool.createValueHandler().getRMIRepositoryID(x.getClass()),
                                    x.getClass().getName(), (short) 0, null, new ValueMember[0]);
        insert_Value(x, t);
    }

    /**
     * Sets both fields directly, so the value is held as the object, not encoded.
     */
    public void insert_Value(Serializable x, TypeCode t) {
        tc = t;
        v = x;
    }

    public BigDecimal extract_fixed() { return reader(28).read_fixed().movePointLeft(((TypeCodeImpl) TypeCodeImpl.unaliased(tc)).scale); }

    public void insert_fixed(BigDecimal x) {
        // Digits are max(precision, scale): 0.05 has precision 1 and scale 2, giving fixed<2,2>;
        // 12.5 gives fixed<3,1>.
        insert_fixed(x, new TypeCodeImpl(null, 28, (short) Math.max(x.precision(), x.scale()), (short) x.scale()));
    }

    public void insert_fixed(BigDecimal x, TypeCode t) {
        try {
            writer(0).write_fixed(x, t.fixed_digits(), t.fixed_scale());
            // tc becomes t only after the write, since writer(0) left the null type in place.
            tc = t;
        } catch (UserException e) {
            throw new BAD_INV_ORDER();
        }
    }

    public org.omg.CORBA.Object extract_Object() {
        if (kind() != 14) throw new BAD_OPERATION();
        // An object reference that came in through read_value is held encoded and is decoded here
        // on each call.
        return v == null || v instanceof org.omg.CORBA.Object ? (org.omg.CORBA.Object) v : create_input_stream().read_Object();
    }

    public void insert_Object(org.omg.CORBA.Object x) { insert_Object(x, TypeCodeImpl.get_primitive_tc(14)); }

    public void insert_Object(org.omg.CORBA.Object x, TypeCode t) {
        if (t.kind().value() != 14) throw new BAD_PARAM();
        // type() clears v, so the reference is stored only after it.
        type(t);
        v = x;
    }

    public void insert_Streamable(Streamable s) {
        // The same order applies here: set the type, then store the Streamable.
        type(s._type());
        v = s;
    }

    public Streamable extract_Streamable() {
        // An encoded value or a plain object gives BAD_INV_ORDER.
        if (v instanceof Streamable) return (Streamable) v;
        throw new BAD_INV_ORDER();
    }
}
