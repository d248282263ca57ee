/*
 * Models a TypeCode as a kind number plus fields whose meaning depends on the kind: len, scale,
 * contentType and parallel member arrays. Instances come from the public constructors or from
 * read, which fills one from its CDR encapsulation. Both store members through set, and setting
 * the last member links recursive placeholders beneath to this TypeCode. Every accessor goes
 * through actual, so a placeholder answers for what it resolved to, and checks the kind against a
 * bit mask before returning a field. equal, equivalent and get_compact_typecode encode through
 * CDROutputStream and compare or re-read the bytes.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDROutputStream;
import com.ibm.rmi.iiop.CDRReader;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/** A TypeCode; equal, equivalent and get_compact_typecode work on its CDR form. */
public class TypeCodeImpl extends TypeCode {
    /**
     * Bit k of a mask is set when kind k has the property; checkKind and read test it as (mask >>
     * kind) & 1.
     */
    private static final long KINDS_WITH_ID = 0x3e063c000L, KINDS_WITH_MEMBERS = 0x20438000,
        KINDS_WITH_MEMBER_TYPES = 0x20418000, KINDS_WITH_LENGTH = 0x81c0000, KINDS_WITH_CONTENT_TYPE = 0x40380000;
    /**
     * recursionOffset stays -1 unless the offset constructor sets it, so other placeholders match
     * by id only.
     */
    int kind, len, recursionOffset = -1; // len: bound, length, default index, digits or type modifier
    short scale;
    String id = "", name = "";
    String[] memberNames = {};
    /**
     * memberTypes stays null for kinds built without a member list, and resolvePlaceholders takes
     * that to mean no nesting level is added.
     */
    TypeCode[] memberTypes;
    Any[] memberLabels;
    short[] memberVisibilities;
    TypeCode contentType; // content, discriminator or concrete base type
    TypeCodeImpl resolved; // what a recursive placeholder (kind -1) stands for

    public TypeCodeImpl(int kind) {
        this.kind = kind;
        if (kind == 14 || kind == 32) {
            name = kind == 14 ? "Object" : "AbstractBase";
            id = "IDL:omg.org/CORBA/" + name + ":1.0";
        }
    }

    /**
     * A placeholder of kind -1 for the TypeCode with this id; until an enclosing TypeCode with
     * that id sets its last member, its accessors throw BAD_TYPECODE.
     */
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
        contentType = disc;
        // -1 means no default member; a label whose Any holds kind 10 marks the default, which is
        // how read stores it, as an octet 0.
        len = -1;
        for (int i = 0; i < m.length; i++)
            if (set(i, m[i].name, m[i].type, m[i].label, 0).type().kind().value() == 10)
                len = i;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, TypeCode base, ValueMember[] m) {
        this(orb, kind, id, name, m.length);
        // The value modifier is kept in len, which type_modifier returns.
        len = modifier;
        contentType = base;
        for (int i = 0; i < m.length; i++)
            set(i, m[i].name, m[i].type, null, m[i].access);
    }

    private TypeCodeImpl(ORB orb, int kind, String id, String name, int n) {
        this(orb, kind, id, name);
        alloc(n);
    }

    private void alloc(int n) {
        memberNames = new String[n];
        memberTypes = new TypeCode[n];
        memberLabels = new Any[n];
        memberVisibilities = new short[n];
    }

    private Any set(int i, String n, TypeCode t, Any l, int v) {
        memberNames[i] = n;
        memberVisibilities[i] = (short) v;
        memberTypes[i] = t;
        // Resolution waits for the last member so placeholders in every member are seen; a
        // TypeCode with no members never runs it.
        if (i == memberNames.length - 1)
            resolvePlaceholders(this, 0, new HashSet<>());
        return memberLabels[i] = l;
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
        this(orb, kind, id, name);
        memberNames = members.clone();
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, TypeCode type) {
        this(orb, kind, id, name);
        contentType = type;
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
        contentType = type;
    }

    /**
     * The element is a placeholder found by nesting depth rather than by id.
     */
    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
        this(orb, kind, bound, new TypeCodeImpl(orb, (String) null));
        ((TypeCodeImpl) contentType).recursionOffset = offset;
    }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
        this(orb, kind, digits);
        this.scale = scale;
    }

    /** Resolves the placeholders below x that stand for this: by id, or by nesting depth d. */
    private TypeCode resolvePlaceholders(TypeCode x, int d, Set<TypeCode> seen) {
        if (!(x instanceof TypeCodeImpl)) return x;
        TypeCodeImpl t = (TypeCodeImpl) x;
        if (t.kind < 0) {
            // An unclaimed placeholder is claimed when its id equals this id or its
            // recursionOffset equals the depth reached; one claimed by another TypeCode is left
            // alone.
            if (t.resolved == null && (id.equals(t.id) || t.recursionOffset == d))
                t.resolved = this;
            // Returning this replaces the placeholder in its parent's slot, so later walks see the
            // real TypeCode.
            return t.resolved == this ? this : t;
        }
        // seen keeps the walk finite once resolved placeholders have turned the graph into a
        // cycle.
        if (seen.add(t)) {
            // Depth grows only across a TypeCode with members: for S { sequence<S> }, S is at 0,
            // its members at 1, and the sequence passes 1 to its element, so a placeholder with
            // offset 1 becomes S.
            int e = t.memberTypes == null ? d : d + 1;
            t.contentType = resolvePlaceholders(t.contentType, e, seen);
            for (int i = 0; t.memberTypes != null && i < t.memberTypes.length; i++)
                t.memberTypes[i] = resolvePlaceholders(t.memberTypes[i], e, seen);
        }
        return t;
    }

    /** Reads the parameters of this complex TypeCode from its encapsulation. */
    public void read(CDRReader e) {
        // Kinds 19 and 20 carry no id or name in their encapsulation.
        if (kind != 19 && kind != 20) {
            id = e.read_string();
            name = e.read_string();
        }
        if (kind == 29)
            len = e.read_short();
        // Kinds in this mask read a TypeCode next, kept as contentType.
        if ((0x60390000L >> kind & 1) != 0)
            contentType = e.read_TypeCode();
        // For kind 16 this long is the default index; for 19 and 20 it is the bound or length.
        if (kind == 16 || kind == 19 || kind == 20)
            len = e.read_long();
        int n = (KINDS_WITH_MEMBERS >> kind & 1) == 0 ? 0 : e.read_long();
        // A count larger than the remaining bytes is rejected before any arrays are allocated,
        // since each member takes at least one byte.
        if (n < 0 || n > e.available()) throw new MARSHAL();
        alloc(n);
        // Arguments to set are evaluated left to right, matching the wire order of name, type and,
        // for kind 29, visibility; kind 17 members have no type.
        for (int i = 0; i < n; i++) {
            Any l = new AnyImpl(e.orb());
            // Kind 16 labels are read as values of the discriminator type.
            if (kind == 16)
                l.read_value(e, contentType);
            // The default member's label is replaced by an octet 0, the marker the union
            // constructor looks for.
            if (i == len)
                l.insert_octet((byte) 0);
            set(i, e.read_string(), kind == 17 ? null : e.read_TypeCode(), l, kind == 29 ? e.read_short() : 0);
        }
    }

    public static TypeCode get_primitive_tc(TCKind kind) { return get_primitive_tc(kind.value()); }

    public static TypeCode get_primitive_tc(int kind) {
        // Kinds outside 0 to 33, or whose bit is clear in this mask, throw BAD_PARAM.
        if (kind < 0 || kind > 33 || (0x10f847fffL >> kind & 1) == 0) throw new BAD_PARAM();
        return new TypeCodeImpl(kind);
    }

    public static TypeCode unaliased(TypeCode t) {
        try {
            // Follows alias chains to the first non-alias TypeCode; a BadKind from content_type
            // becomes BAD_TYPECODE.
            return t.kind().value() == TCKind._tk_alias ? unaliased(t.content_type()) : t;
        } catch (BadKind e) {
            throw new BAD_TYPECODE();
        }
    }

    private TypeCodeImpl actual() {
        TypeCodeImpl t = kind < 0 ? resolved : this;
        if (t == null) throw new BAD_TYPECODE();
        return t;
    }

    private TypeCodeImpl checkKind(long mask) throws BadKind {
        TypeCodeImpl t = actual();
        // For a placeholder, the resolved TypeCode's kind is checked, not -1.
        if ((mask >> t.kind & 1) == 0) throw new BadKind();
        return t;
    }

    private TypeCodeImpl checkMember(long mask, int i) throws BadKind, Bounds {
        TypeCodeImpl t = checkKind(mask);
        if (i < 0 || i >= t.memberNames.length) throw new Bounds();
        return t;
    }

    private static CDROutputStream encode(TypeCode t, int mode) {
        CDROutputStream o = new CDROutputStream(null);
        // The mode is the only difference between the encodings that equal (0),
        // get_compact_typecode (1) and equivalent (2) use.
        o.tcMode = mode;
        o.write_TypeCode(t);
        return o;
    }

    private static boolean same(TypeCode a, TypeCode b, int mode) {
        // Two TypeCodes match when their encodings under the mode are equal byte for byte.
        return Arrays.equals(encode(a, mode).toByteArray(), encode(b, mode).toByteArray());
    }

    public boolean equal(TypeCode t) { return same(this, t, 0); }

    public boolean equivalent(TypeCode t) { return same(this, t, 2); }
    /**
     * Encodes in mode 1 and reads the bytes back as a new TypeCode.
     */
    public TypeCode get_compact_typecode() { return encode(this, 1).create_input_stream().read_TypeCode(); }
    public TCKind kind() { return TCKind.from_int(actual().kind); }
    public String id() throws BadKind { return checkKind(KINDS_WITH_ID).id; }
    public String name() throws BadKind { return checkKind(KINDS_WITH_ID).name; }
    public int member_count() throws BadKind { return checkKind(KINDS_WITH_MEMBERS).memberNames.length; }
    public String member_name(int i) throws BadKind, Bounds { return checkMember(KINDS_WITH_MEMBERS, i).memberNames[i]; }
    public TypeCode member_type(int i) throws BadKind, Bounds { return checkMember(KINDS_WITH_MEMBER_TYPES, i).memberTypes[i]; }
    public Any member_label(int i) throws BadKind, Bounds { return checkMember(1L << 16, i).memberLabels[i]; }
    public TypeCode discriminator_type() throws BadKind { return checkKind(1L << 16).contentType; }
    public int default_index() throws BadKind { return checkKind(1L << 16).len; }
    public int length() throws BadKind { return checkKind(KINDS_WITH_LENGTH).len; }
    public TypeCode content_type() throws BadKind { return checkKind(KINDS_WITH_CONTENT_TYPE).contentType; }
    public short fixed_digits() throws BadKind { return (short) checkKind(1L << 28).len; }
    public short fixed_scale() throws BadKind { return checkKind(1L << 28).scale; }
    public short member_visibility(int i) throws BadKind, Bounds { return checkMember(1L << 29, i).memberVisibilities[i]; }
    public short type_modifier() throws BadKind { return (short) checkKind(1L << 29).len; }
    public TypeCode concrete_base_type() throws BadKind { return checkKind(1L << 29).contentType; }
}
