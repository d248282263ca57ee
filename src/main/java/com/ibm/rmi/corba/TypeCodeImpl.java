package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRReader;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/** A TypeCode; equal, equivalent and get_compact_typecode work on its CDR form. */
public class TypeCodeImpl extends TypeCode {
    private static final long ID = 0x3e063c000L, MC = 0x20438000, MT = 0x20418000, LEN = 0x81c0000, CT = 0x40380000;
    int kind, len, off = -1; // len: bound, length, default index, digits or type modifier
    short scale;
    String id = "", name = "";
    String[] mn = {};
    TypeCode[] mt;
    Any[] ml;
    short[] mv;
    TypeCode ct; // content, discriminator or concrete base type
    TypeCodeImpl ref; // what a recursive placeholder (kind -1) stands for

    public TypeCodeImpl(int kind) {
        this.kind = kind;
        if (kind == 14 || kind == 32) {
            name = kind == 14 ? "Object" : "AbstractBase";
            id = "IDL:omg.org/CORBA/" + name + ":1.0";
        }
    }

    public TypeCodeImpl(ORB orb, String id) {
        this(-1);
        this.id = id;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, StructMember[] m) {
        this(orb, kind, id, name, m.length);
        for (int i = 0; i < m.length; i++)
            set(i, m[i].name, m[i].type, null, 0);
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode disc, UnionMember[] m) {
        this(orb, kind, id, name, m.length);
        ct = disc;
        len = -1;
        for (int i = 0; i < m.length; i++)
            if (set(i, m[i].name, m[i].type, m[i].label, 0).type().kind().value() == 10)
                len = i;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode base, ValueMember[] m) {
        this(orb, kind, id, name, m.length);
        len = modifier;
        ct = base;
        for (int i = 0; i < m.length; i++)
            set(i, m[i].name, m[i].type, null, m[i].access);
    }

    private TypeCodeImpl(ORB orb, int kind, String id, String name, int n) {
        this(orb, kind, id, name);
        alloc(n);
    }

    private void alloc(int n) {
        mn = new String[n];
        mt = new TypeCode[n];
        ml = new Any[n];
        mv = new short[n];
    }

    private Any set(int i, String n, TypeCode t, Any l, int v) {
        mn[i] = n;
        mv[i] = (short) v;
        mt[i] = t;
        if (i == mn.length - 1)
            res(this, 0, new HashSet<>());
        return ml[i] = l;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        mn = members.clone();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode type) {
        this(orb, kind, id, name);
        ct = type;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
        this(kind);
        this.id = id;
        this.name = name;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound) {
        this(kind);
        len = bound;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, TypeCode type) {
        this(orb, kind, bound);
        ct = type;
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
        this(orb, kind, bound, new TypeCodeImpl(orb, (String) null));
        ((TypeCodeImpl) ct).off = offset;
    }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this(orb, kind, digits);
        this.scale = scale;
    }

    /** Resolves the placeholders below x that stand for this: by id, or by nesting depth d. */
    private TypeCode res(TypeCode x, int d, Set<TypeCode> seen) {
        if (!(x instanceof TypeCodeImpl)) return x;
        TypeCodeImpl t = (TypeCodeImpl) x;
        if (t.kind < 0) {
            if (t.ref == null && (id.equals(t.id) || t.off == d))
                t.ref = this;
            return t.ref == this ? this : t;
        }
        if (seen.add(t)) {
            int e = t.mt == null ? d : d + 1;
            t.ct = res(t.ct, e, seen);
            for (int i = 0; t.mt != null && i < t.mt.length; i++)
                t.mt[i] = res(t.mt[i], e, seen);
        }
        return t;
    }

    /** Reads the parameters of this complex TypeCode from its encapsulation. */
    public void read(CDRReader e) {
        if (kind != 19 && kind != 20) {
            id = e.read_string();
            name = e.read_string();
        }
        if (kind == 29)
            len = e.read_short();
        if ((0x60390000L >> kind & 1) != 0)
            ct = e.read_TypeCode();
        if (kind == 16 || kind == 19 || kind == 20)
            len = e.read_long();
        int n = (MC >> kind & 1) == 0 ? 0 : e.read_long();
        if (n < 0 || n > e.available()) throw new MARSHAL();
        alloc(n);
        for (int i = 0; i < n; i++) {
            Any l = new AnyImpl(e.orb());
            if (kind == 16)
                l.read_value(e, ct);
            if (i == len)
                l.insert_octet((byte) 0);
            set(i, e.read_string(), kind == 17 ? null : e.read_TypeCode(), l, kind == 29 ? e.read_short() : 0);
        }
    }

    public static TypeCode get_primitive_tc(TCKind kind) { return get_primitive_tc(kind.value()); }

    public static TypeCode get_primitive_tc(int kind) {
        if (kind < 0 || kind > 33 || (0x10f847fffL >> kind & 1) == 0) throw new BAD_PARAM();
        return new TypeCodeImpl(kind);
    }

    public static TypeCode unaliased(TypeCode t) {
        try {
            return t.kind().value() == TCKind._tk_alias ? unaliased(t.content_type()) : t;
        } catch (BadKind e) {
            throw new BAD_TYPECODE();
        }
    }

    private TypeCodeImpl r() {
        TypeCodeImpl t = kind < 0 ? ref : this;
        if (t == null) throw new BAD_TYPECODE();
        return t;
    }

    private TypeCodeImpl t(long mask) throws BadKind {
        TypeCodeImpl t = r();
        if ((mask >> t.kind & 1) == 0) throw new BadKind();
        return t;
    }

    private TypeCodeImpl t(long mask, int i) throws BadKind, Bounds {
        TypeCodeImpl t = t(mask);
        if (i < 0 || i >= t.mn.length) throw new Bounds();
        return t;
    }

    private static CDROutputStream enc(TypeCode t, int mode) {
        CDROutputStream o = new CDROutputStream(null);
        o.tcMode = mode;
        o.write_TypeCode(t);
        return o;
    }

    private static boolean same(TypeCode a, TypeCode b, int mode) {
        return Arrays.equals(enc(a, mode).toByteArray(), enc(b, mode).toByteArray());
    }

    public boolean equal(TypeCode t) { return same(this, t, 0); }

    public boolean equivalent(TypeCode t) { return same(this, t, 2); }
    public TypeCode get_compact_typecode() { return enc(this, 1).create_input_stream().read_TypeCode(); }
    public TCKind kind() { return TCKind.from_int(r().kind); }
    public String id() throws BadKind { return t(ID).id; }
    public String name() throws BadKind { return t(ID).name; }
    public int member_count() throws BadKind { return t(MC).mn.length; }
    public String member_name(int i) throws BadKind, Bounds { return t(MC, i).mn[i]; }
    public TypeCode member_type(int i) throws BadKind, Bounds { return t(MT, i).mt[i]; }
    public Any member_label(int i) throws BadKind, Bounds { return t(1L << 16, i).ml[i]; }
    public TypeCode discriminator_type() throws BadKind { return t(1L << 16).ct; }
    public int default_index() throws BadKind { return t(1L << 16).len; }
    public int length() throws BadKind { return t(LEN).len; }
    public TypeCode content_type() throws BadKind { return t(CT).ct; }
    public short fixed_digits() throws BadKind { return (short) t(1L << 28).len; }
    public short fixed_scale() throws BadKind { return t(1L << 28).scale; }
    public short member_visibility(int i) throws BadKind, Bounds { return t(1L << 29, i).mv[i]; }
    public short type_modifier() throws BadKind { return (short) t(1L << 29).len; }
    public TypeCode concrete_base_type() throws BadKind { return t(1L << 29).ct; }
}
