package com.ibm.rmi.corba.DynamicAny;

import java.io.Serializable;
import java.math.*;
import java.util.*;
import java.util.stream.IntStream;
import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.*;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyPackage.*;

public class DynAnyFactoryImpl extends LocalObject implements DynAnyFactory {
    private final ORB orb;

    public DynAnyFactoryImpl(ORB orb) { this.orb = orb; }

    public DynAny create_dyn_any(Any value) { return new Dyn(orb, value.type(), value.create_input_stream()); }
    public DynAny create_dyn_any_from_type_code(TypeCode type) { return new Dyn(orb, type, null); }
}

/** All DynAny kinds: basic, enum, fixed values in val, else components c; a default reads zeros. */
final class Dyn extends LocalObject
        implements DynFixed, DynEnum, DynStruct, DynUnion, DynSequence, DynArray, DynValue, DynValueBox {
    ORB orb;
    TypeCode tc, rt, et;
    int rk, len, sc, di = -1, cur = -1, mi = -1;
    String id;
    List<String> nm = new ArrayList<>();
    List<TypeCode> mt = new ArrayList<>();
    Dyn[] lab, c;
    Any val;

    Dyn(ORB o, TypeCode t, InputStream in) {
        orb = o;
        tc = t;
        try {
            for (rt = t; rt.kind().value() == 21;) rt = rt.content_type();
            rk = rt.kind().value();
            if (rk == 19 || rk == 20 || rk == 30) et = rt.content_type();
            if (rk == 19 || rk == 20) len = rt.length();
            if (rk == 28) len = rt.fixed_digits();
            if (rk == 28) sc = rt.fixed_scale();
            if (rk == 22 || rk > 28) id = rt.id();
            if (rk == 30) mt.add(et);
            if (rk > 14 && rk < 18 || rk == 22 || rk == 29)
                for (TypeCode b = rt; b != null && b.kind().value() == rk; b = rk == 29 ? b.concrete_base_type() : null)
                    for (int i = b.member_count(); i-- > 0;) {
                        nm.add(0, b.member_name(i));
                        if (rk != 17) mt.add(0, b.member_type(i));
                    }
            if (rk == 16) {
                et = rt.discriminator_type();
                di = rt.default_index();
                lab = new Dyn[nm.size()];
                for (int i = 0; i < lab.length; i++)
                    if (i != di) lab[i] = new Dyn(o, et, rt.member_label(i).create_input_stream());
            }
        } catch (Exception e) {
            throw sneak(e);
        }
        if (rk == 13 || rk == 25 || rk > 30) throw sneak(new org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode());
        fill(in);
    }

    // checked exceptions, undeclared
    static <T extends Exception> RuntimeException sneak(Exception e) throws T { throw (T) e; }
    static RuntimeException tm() { return sneak(new TypeMismatch()); }
    static RuntimeException iv() { return sneak(new InvalidValue()); }

    Dyn d(TypeCode t, InputStream in) { return new Dyn(orb, t, in); }
    Dyn of(TypeCode t, Any a) { if (!a.type().equivalent(t)) throw tm(); return d(t, a.create_input_stream()); }
    Dyn[] mk(List<TypeCode> ts, InputStream in) { return ts.stream().map(t -> d(t, in)).toArray(Dyn[]::new); }

    void set(List<TypeCode> ts, Any[] a) {
        set(IntStream.range(0, a.length).mapToObj(i -> of(ts.get(i), a[i])).toArray(Dyn[]::new));
    }

    void set(Dyn[] x) { c = x; cur = x.length > 0 ? 0 : -1; }

    void fill(InputStream in) {
        if (in != null && rk == 22) in.read_string();
        int g = rk < 29 || rk > 30 ? -1 : in == null ? 0 : in.read_long(); // value tag
        if ((g & 6) == 2) in.read_string();
        if (g == 0) set_to_null();
        else if (rk == 15 || rk == 22 || g > 0) set(mk(mt, in));
        else if (rk == 16) pick(in != null ? d(et, in) : di == 0 ? free() : (Dyn) lab[0].copy(), in);
        else if (rk == 19 || rk == 20) set(mk(Collections.nCopies(rk == 20 ? len : in == null ? 0 : in.read_long(), et), in));
        else {
            val = orb.create_any();
            if (in != null) val.read_value(in, tc);
            else if (rk == 28) val.insert_fixed(BigDecimal.ZERO.setScale(sc), rt);
            else val.read_value(put(rk, 0), tc);
        }
    }

    InputStream put(int k, long v) {
        OutputStream o = orb.create_output_stream();
        switch (k) {
        case 2, 4 -> o.write_short((short) v);
        case 3, 5, 17 -> o.write_long((int) v);
        case 8 -> o.write_boolean(v != 0);
        case 9 -> o.write_char((char) v);
        case 26 -> o.write_wchar((char) v);
        default -> o.write_longlong(v);
        }
        return o.create_input_stream();
    }

    void write(OutputStream o) {
        if (rk == 19) o.write_long(c.length);
        if (rk == 29 || rk == 30) o.write_long(c == null ? 0 : 0x7fffff02);
        if (id != null && c != null) o.write_string(id);
        if (val != null) val.write_value(o);
        else if (c != null) for (Dyn d : c) d.write(o);
    }

    int idx(Dyn d) {
        for (int i = 0; i < lab.length; i++) if (i != di && lab[i].to_any().equal(d.to_any())) return i;
        return di;
    }

    Dyn free() {
        int k = d(et, null).rk;
        for (long v = 0; v <= lab.length; v++) if (idx(d(et, put(k, v))) == di) return d(et, put(k, v));
        return null;
    }

    void pick(Dyn d, InputStream in) {
        mi = idx(d);
        set(mi < 0 ? new Dyn[] {d} : new Dyn[] {d, d(mt.get(mi), in)});
    }

    static int ok(int i) { if (i < 0) throw iv(); return i; }
    Dyn at() { return c == null ? this : c[ok(cur)]; }
    Any v(int k) { if (at().rk != k) throw tm(); return at().val; }
    Dyn vt() { if (at().rk < 29 || at().rk > 30) throw tm(); return at(); }

    static Any[] anys(DynAny[] d) { return Arrays.stream(d).map(DynAny::to_any).toArray(Any[]::new); }

    public TypeCode type() { return tc; }
    public void assign(DynAny d) { from_any(d.to_any()); }
    public void from_any(Any a) { if (!a.type().equivalent(tc)) throw tm(); fill(a.create_input_stream()); }

    public Any to_any() {
        OutputStream o = orb.create_output_stream();
        write(o);
        Any a = orb.create_any();
        a.read_value(o.create_input_stream(), tc);
        return a;
    }

    public boolean equal(DynAny d) { return to_any().equal(d.to_any()); }
    public void destroy() { }
    public DynAny copy() { return d(tc, to_any().create_input_stream()); }
    public void rewind() { seek(0); }
    public boolean next() { return seek(cur + 1); }
    public int component_count() { return c == null ? 0 : c.length; }
    public boolean seek(int i) { cur = c != null && i >= 0 && i < c.length ? i : -1; return cur >= 0; }
    public DynAny current_component() { if (c == null) throw tm(); return cur < 0 ? null : c[cur]; }
    public void insert_boolean(boolean x) { v(8).insert_boolean(x); }
    public void insert_octet(byte x) { v(10).insert_octet(x); }
    public void insert_char(char x) { v(9).insert_char(x); }
    public void insert_short(short x) { v(2).insert_short(x); }
    public void insert_ushort(short x) { v(4).insert_ushort(x); }
    public void insert_long(int x) { v(3).insert_long(x); }
    public void insert_ulong(int x) { v(5).insert_ulong(x); }
    public void insert_float(float x) { v(6).insert_float(x); }
    public void insert_double(double x) { v(7).insert_double(x); }
    public void insert_string(String x) { v(18).insert_string(x); }
    public void insert_reference(org.omg.CORBA.Object x) { v(14).insert_Object(x); }
    public void insert_typecode(TypeCode x) { v(12).insert_TypeCode(x); }
    public void insert_longlong(long x) { v(23).insert_longlong(x); }
    public void insert_ulonglong(long x) { v(24).insert_ulonglong(x); }
    public void insert_wchar(char x) { v(26).insert_wchar(x); }
    public void insert_wstring(String x) { v(27).insert_wstring(x); }
    public void insert_any(Any x) { v(11).insert_any(x); }
    public void insert_dyn_any(DynAny x) { insert_any(x.to_any()); }
    public boolean get_boolean() { return v(8).extract_boolean(); }
    public byte get_octet() { return v(10).extract_octet(); }
    public char get_char() { return v(9).extract_char(); }
    public short get_short() { return v(2).extract_short(); }
    public short get_ushort() { return v(4).extract_ushort(); }
    public int get_long() { return v(3).extract_long(); }
    public int get_ulong() { return v(5).extract_ulong(); }
    public float get_float() { return v(6).extract_float(); }
    public double get_double() { return v(7).extract_double(); }
    public String get_string() { return v(18).extract_string(); }
    public org.omg.CORBA.Object get_reference() { return v(14).extract_Object(); }
    public TypeCode get_typecode() { return v(12).extract_TypeCode(); }
    public long get_longlong() { return v(23).extract_longlong(); }
    public long get_ulonglong() { return v(24).extract_ulonglong(); }
    public char get_wchar() { return v(26).extract_wchar(); }
    public String get_wstring() { return v(27).extract_wstring(); }
    public Any get_any() { return v(11).extract_any(); }
    public DynAny get_dyn_any() { return d(get_any().type(), get_any().create_input_stream()); }
    public Serializable get_val() { return vt().to_any().extract_Value(); }

    public void insert_val(Serializable x) { Any a = orb.create_any(); a.insert_Value(x, vt().tc); vt().from_any(a); }

    public String get_value() { return val.extract_fixed().toPlainString(); }
    public boolean set_value(String s) {
        if (!s.trim().matches("[-+]?\\d*\\.?\\d*")) throw tm();
        BigDecimal b = new BigDecimal(s.trim()), r = b.setScale(sc, RoundingMode.DOWN);
        if (r.precision() > len) throw iv();
        val.insert_fixed(r, rt);
        return r.compareTo(b) == 0;
    }

    public String get_as_string() { return nm.get(get_as_ulong()); }
    public void set_as_string(String s) { set_as_ulong(nm.indexOf(s)); }
    public int get_as_ulong() { return val.create_input_stream().read_long(); }
    public void set_as_ulong(int v) { if (v < 0 || v >= nm.size()) throw iv(); val.read_value(put(17, v), tc); }
    public String current_member_name() { return nm.get(ok(cur)); }
    public TCKind current_member_kind() { return mt.get(ok(cur)).kind(); }
    public NameValuePair[] get_members() { return nv(get_members_as_dyn_any()); }
    public void set_members_as_dyn_any(NameDynAnyPair[] p) { set_members(nv(p)); }

    static NameValuePair[] nv(NameDynAnyPair[] p) {
        return Arrays.stream(p).map(x -> new NameValuePair(x.id, x.value.to_any())).toArray(NameValuePair[]::new);
    }

    public NameDynAnyPair[] get_members_as_dyn_any() {
        if (c == null) throw iv();
        return IntStream.range(0, c.length).mapToObj(i -> new NameDynAnyPair(nm.get(i), c[i])).toArray(NameDynAnyPair[]::new);
    }

    public void set_members(NameValuePair[] p) {
        if (p.length != mt.size()) throw iv();
        for (int i = 0; i < p.length; i++) if (!p[i].id.isEmpty() && !p[i].id.equals(nm.get(i))) throw tm();
        set(mt, Arrays.stream(p).map(x -> x.value).toArray(Any[]::new));
    }

    public DynAny get_discriminator() { return c[0]; }
    public TCKind discriminator_kind() { return et.kind(); }
    public boolean has_no_active_member() { return mi < 0; }
    public TCKind member_kind() { return mt.get(ok(mi)).kind(); }
    public String member_name() { return nm.get(ok(mi)); }
    public DynAny member() { ok(mi); return c[1]; }

    public void set_discriminator(DynAny d) {
        Dyn x = of(et, d.to_any());
        if (idx(x) != mi) // else the active member stays
            pick(x, null);
        c[0] = x;
        cur = c.length - 1;
    }

    public void set_to_default_member() { if (di < 0) throw tm(); pick(free(), null); }
    public void set_to_no_active_member() { if (di >= 0 || free() == null) throw tm(); pick(free(), null); }
    public int get_length() { return c.length; }
    public Any[] get_elements() { return anys(c); }
    public DynAny[] get_elements_as_dyn_any() { return c.clone(); }
    public void set_elements_as_dyn_any(DynAny[] d) { set_elements(anys(d)); }

    public void set_length(int l) {
        if (len > 0 && l > len) throw iv();
        int o = c.length;
        c = Arrays.copyOf(c, l);
        for (int i = o; i < l; i++) c[i] = d(et, null);
        cur = cur < 0 ? (o < l ? o : -1) : cur < l ? cur : -1;
    }

    public void set_elements(Any[] a) {
        if (rk == 20 ? a.length != len : len > 0 && a.length > len) throw iv();
        set(Collections.nCopies(a.length, et), a);
    }

    public boolean is_null() { return c == null; }
    public void set_to_null() { c = null; cur = -1; }
    public void set_to_value() { if (c == null) set(mk(mt, null)); }
    public Any get_boxed_value() { return get_boxed_value_as_dyn_any().to_any(); }
    public void set_boxed_value(Any a) { set(mt, new Any[] {a}); }
    public void set_boxed_value_as_dyn_any(DynAny d) { set_boxed_value(d.to_any()); }
    public DynAny get_boxed_value_as_dyn_any() { if (c == null) throw iv(); return c[0]; }
}
