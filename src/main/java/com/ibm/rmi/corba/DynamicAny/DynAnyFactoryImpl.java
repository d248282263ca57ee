/*
 * Creates DynAnys for the DynamicAny API, all served by one class whose state is decoded from a
 * CDR stream and encoded back. The factory hands the constructor an Any's stream, or null for a
 * default. The constructor strips aliases and records members, bounds, labels and ids, then fill
 * decodes or builds defaults. Basic, enum and fixed kinds keep an Any, the others a list of child
 * DynAnys with a cursor, and to_any, copy and equal all marshal that tree with write and read it
 * back.
 */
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

    public DynAny create_dyn_any(Any value) { return new DynAnyImpl(orb, value.type(), value.create_input_stream()); }
    /**
     * A null stream makes fill build the kind's default instead of reading.
     */
    public DynAny create_dyn_any_from_type_code(TypeCode type) { return new DynAnyImpl(orb, type, null); }
}

/** All DynAny kinds: basic, enum and fixed values in value, the others in components; a default reads zeros. */
final class DynAnyImpl extends LocalObject
        implements DynFixed, DynEnum, DynStruct, DynUnion, DynSequence, DynArray, DynValue, DynValueBox {
    ORB orb;
    /**
     * type stays as given, aliases included, for to_any and type checks; innerType is the element
     * or boxed type, or for a union the discriminator type.
     */
    TypeCode type, unaliased, innerType;
    /**
     * length is a sequence bound (0 for none), an array's size or a fixed type's digits; current
     * indexes components and memberIndex a union's active member, each -1 for none.
     */
    int kind, length, scale, defaultIndex = -1, current = -1, memberIndex = -1;
    String id;
    /**
     * Member names and types in marshal order; enums have names only, and a value box has only its
     * boxed type.
     */
    List<String> memberNames = new ArrayList<>();
    List<TypeCode> memberTypes = new ArrayList<>();
    /**
     * labels[i] is member i's case label, null at the default slot; components are the children,
     * discriminator then member for a union, and null for kinds that keep value and for a null
     * value.
     */
    DynAnyImpl[] labels, components;
    Any value;

    DynAnyImpl(ORB o, TypeCode t, InputStream in) {
        orb = o;
        type = t;
        try {
            for (unaliased = t; unaliased.kind().value() == 21;) unaliased = unaliased.content_type();
            kind = unaliased.kind().value();
            if (kind == 19 || kind == 20 || kind == 30) innerType = unaliased.content_type();
            if (kind == 19 || kind == 20) length = unaliased.length();
            if (kind == 28) length = unaliased.fixed_digits();
            if (kind == 28) scale = unaliased.fixed_scale();
            if (kind == 22 || kind > 28) id = unaliased.id();
            if (kind == 30) memberTypes.add(innerType);
            // Struct, union, enum, exception and value kinds (15-17, 22, 29) list their members;
            // for a value the loop climbs concrete base types that are values too, and inserting
            // at the front keeps base members ahead of derived ones, each in declaration order.
            if (kind > 14 && kind < 18 || kind == 22 || kind == 29)
                for (TypeCode b = unaliased; b != null && b.kind().value() == kind; b = kind == 29 ? b.concrete_base_type() : null)
                    for (int i = b.member_count(); i-- > 0;) {
                        memberNames.add(0, b.member_name(i));
                        if (kind != 17) memberTypes.add(0, b.member_type(i));
                    }
            if (kind == 16) {
                innerType = unaliased.discriminator_type();
                defaultIndex = unaliased.default_index();
                labels = new DynAnyImpl[memberNames.size()];
                for (int i = 0; i < labels.length; i++)
                    if (i != defaultIndex) labels[i] = new DynAnyImpl(o, innerType, unaliased.member_label(i).create_input_stream());
            }
        } catch (Exception e) {
            throw sneak(e);
        }
        // Principal (13), long double (25) and kinds after value box (30) are refused as
        // InconsistentTypeCode.
        if (kind == 13 || kind == 25 || kind > 30) throw sneak(new org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode());
        fill(in);
    }

    // checked exceptions, undeclared
    static <T extends Exception> RuntimeException sneak(Exception e) throws T { throw (T) e; }
    /**
     * sneak throws its argument cast to an inferred unchecked type, so TypeMismatch and
     * InvalidValue leave methods that do not declare them; it never returns, and its return type
     * only lets callers write throw.
     */
    static RuntimeException typeMismatch() { return sneak(new TypeMismatch()); }
    static RuntimeException invalidValue() { return sneak(new InvalidValue()); }

    DynAnyImpl create(TypeCode t, InputStream in) { return new DynAnyImpl(orb, t, in); }

    DynAnyImpl fromAny(TypeCode t, Any a) {
        if (!a.type().equivalent(t)) throw typeMismatch();
        return create(t, a.create_input_stream());
    }

    /**
     * Children read the one stream in turn, so the list must follow the marshalled order; a null
     * stream gives each its default.
     */
    DynAnyImpl[] createAll(List<TypeCode> ts, InputStream in) {
        return ts.stream().map(t -> create(t, in)).toArray(DynAnyImpl[]::new);
    }

    void setComponents(List<TypeCode> ts, Any[] a) {
        setComponents(IntStream.range(0, a.length).mapToObj(i -> fromAny(ts.get(i), a[i])).toArray(DynAnyImpl[]::new));
    }

    void setComponents(DynAnyImpl[] x) { components = x; current = x.length > 0 ? 0 : -1; }

    void fill(InputStream in) {
        if (in != null && kind == 22) in.read_string();
        // For value (29) and value box (30) g is the value tag, or 0, a null value, when building
        // a default; other kinds get -1, which passes none of the tests below.
        int g = kind < 29 || kind > 30 ? -1 : in == null ? 0 : in.read_long(); // value tag
        // Tag bits 6 equal to 2 mean one type id string follows, read and dropped; write's tag
        // 0x7fffff02 & 6 is 2, so its id is read back here.
        if ((g & 6) == 2) in.read_string();
        // A null value drops its children; structs, exceptions and non-null values read one child
        // per member; a union reads its discriminator, or by default takes member 0's label, or an
        // unused label when member 0 is the default; arrays read length elements and sequences a
        // count first, 0 by default; other kinds keep an Any.
        if (g == 0) set_to_null();
        else if (kind == 15 || kind == 22 || g > 0) setComponents(createAll(memberTypes, in));
        else if (kind == 16)
            selectMember(in != null ? create(innerType, in) : defaultIndex == 0 ? unusedLabel() : (DynAnyImpl) labels[0].copy(), in);
        else if (kind == 19 || kind == 20)
            setComponents(createAll(Collections.nCopies(kind == 20 ? length : in == null ? 0 : in.read_long(), innerType), in));
        else {
            // By default fixed becomes zero at its scale, 0.00 for scale 2, and the rest read the
            // zero that encode writes, which for an enum is its first enumerator.
            value = orb.create_any();
            if (in != null) value.read_value(in, type);
            else if (kind == 28) value.insert_fixed(BigDecimal.ZERO.setScale(scale), unaliased);
            else value.read_value(encode(kind, 0), type);
        }
    }

    /**
     * Writes v in the width the kind reads: short and ushort (2, 4) as two bytes, long, ulong and
     * enum (3, 5, 17) as four, boolean true for any non-zero v, char and wchar (9, 26), and eight
     * bytes otherwise; encode(17, 2) reads back as an enum's third enumerator.
     */
    InputStream encode(int k, long v) {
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

    /**
     * Mirrors fill: sequence count, value tag (0 when null, else 0x7fffff02), repository id when
     * there are children, then the Any or every child in order; arrays carry no count, and a union
     * with no active member writes only its discriminator.
     */
    void write(OutputStream o) {
        if (kind == 19) o.write_long(components.length);
        if (kind == 29 || kind == 30) o.write_long(components == null ? 0 : 0x7fffff02);
        if (id != null && components != null) o.write_string(id);
        if (value != null) value.write_value(o);
        else if (components != null) for (DynAnyImpl d : components) d.write(o);
    }

    /**
     * Compares d as an Any with each explicit label and falls back to the default member, -1 if
     * none. Example: labels 1 and 2 on members 0 and 1, no default: d = 2 gives 1, d = 5 gives -1.
     */
    int labelIndex(DynAnyImpl d) {
        for (int i = 0; i < labels.length; i++) if (i != defaultIndex && labels[i].to_any().equal(d.to_any())) return i;
        return defaultIndex;
    }

    /**
     * Tries values 0 up to labels.length, one more than there are labels, and returns the first
     * that selects no explicit label. Labels 0 and 1 on a long discriminator give 2; a boolean
     * discriminator with both values used gives null, since 2 encodes as true.
     */
    DynAnyImpl unusedLabel() {
        int k = create(innerType, null).kind;
        for (long v = 0; v <= labels.length; v++)
            if (labelIndex(create(innerType, encode(k, v))) == defaultIndex) return create(innerType, encode(k, v));
        return null;
    }

    void selectMember(DynAnyImpl d, InputStream in) {
        memberIndex = labelIndex(d);
        setComponents(memberIndex < 0 ? new DynAnyImpl[] {d} : new DynAnyImpl[] {d, create(memberTypes.get(memberIndex), in)});
    }

    static int validIndex(int i) { if (i < 0) throw invalidValue(); return i; }
    /**
     * Constructed kinds act on their current child, so insert_long on a struct whose cursor sits
     * on a long member sets that member; other kinds and null values act on themselves.
     */
    DynAnyImpl target() { return components == null ? this : components[validIndex(current)]; }
    Any basicValue(int k) { if (target().kind != k) throw typeMismatch(); return target().value; }
    DynAnyImpl valueTarget() { if (target().kind < 29 || target().kind > 30) throw typeMismatch(); return target(); }

    static Any[] toAnys(DynAny[] d) { return Arrays.stream(d).map(DynAny::to_any).toArray(Any[]::new); }

    public TypeCode type() { return type; }
    public void assign(DynAny d) { from_any(d.to_any()); }
    public void from_any(Any a) { if (!a.type().equivalent(type)) throw typeMismatch(); fill(a.create_input_stream()); }

    public Any to_any() {
        OutputStream o = orb.create_output_stream();
        write(o);
        Any a = orb.create_any();
        a.read_value(o.create_input_stream(), type);
        return a;
    }

    public boolean equal(DynAny d) { return to_any().equal(d.to_any()); }
    public void destroy() { }
    public DynAny copy() { return create(type, to_any().create_input_stream()); }
    public void rewind() { seek(0); }
    public boolean next() { return seek(current + 1); }
    public int component_count() { return components == null ? 0 : components.length; }
    /**
     * An index out of range, or a kind without children, sets the cursor to -1 and returns false;
     * next from -1 lands on 0.
     */
    public boolean seek(int i) { current = components != null && i >= 0 && i < components.length ? i : -1; return current >= 0; }

    public DynAny current_component() {
        if (components == null) throw typeMismatch();
        return current < 0 ? null : components[current];
    }

    /**
     * Each insert and get first checks the target's kind against its TCKind value, here tk_boolean
     * 8, and throws TypeMismatch on any other.
     */
    public void insert_boolean(boolean x) { basicValue(8).insert_boolean(x); }
    public void insert_octet(byte x) { basicValue(10).insert_octet(x); }
    public void insert_char(char x) { basicValue(9).insert_char(x); }
    public void insert_short(short x) { basicValue(2).insert_short(x); }
    public void insert_ushort(short x) { basicValue(4).insert_ushort(x); }
    public void insert_long(int x) { basicValue(3).insert_long(x); }
    public void insert_ulong(int x) { basicValue(5).insert_ulong(x); }
    public void insert_float(float x) { basicValue(6).insert_float(x); }
    public void insert_double(double x) { basicValue(7).insert_double(x); }
    public void insert_string(String x) { basicValue(18).insert_string(x); }
    public void insert_reference(org.omg.CORBA.Object x) { basicValue(14).insert_Object(x); }
    public void insert_typecode(TypeCode x) { basicValue(12).insert_TypeCode(x); }
    public void insert_longlong(long x) { basicValue(23).insert_longlong(x); }
    public void insert_ulonglong(long x) { basicValue(24).insert_ulonglong(x); }
    public void insert_wchar(char x) { basicValue(26).insert_wchar(x); }
    public void insert_wstring(String x) { basicValue(27).insert_wstring(x); }
    public void insert_any(Any x) { basicValue(11).insert_any(x); }
    public void insert_dyn_any(DynAny x) { insert_any(x.to_any()); }
    public boolean get_boolean() { return basicValue(8).extract_boolean(); }
    public byte get_octet() { return basicValue(10).extract_octet(); }
    public char get_char() { return basicValue(9).extract_char(); }
    public short get_short() { return basicValue(2).extract_short(); }
    public short get_ushort() { return basicValue(4).extract_ushort(); }
    public int get_long() { return basicValue(3).extract_long(); }
    public int get_ulong() { return basicValue(5).extract_ulong(); }
    public float get_float() { return basicValue(6).extract_float(); }
    public double get_double() { return basicValue(7).extract_double(); }
    public String get_string() { return basicValue(18).extract_string(); }
    public org.omg.CORBA.Object get_reference() { return basicValue(14).extract_Object(); }
    public TypeCode get_typecode() { return basicValue(12).extract_TypeCode(); }
    public long get_longlong() { return basicValue(23).extract_longlong(); }
    public long get_ulonglong() { return basicValue(24).extract_ulonglong(); }
    public char get_wchar() { return basicValue(26).extract_wchar(); }
    public String get_wstring() { return basicValue(27).extract_wstring(); }
    public Any get_any() { return basicValue(11).extract_any(); }
    public DynAny get_dyn_any() { return create(get_any().type(), get_any().create_input_stream()); }
    public Serializable get_val() { return valueTarget().to_any().extract_Value(); }

    public void insert_val(Serializable x) {
        Any a = orb.create_any();
        a.insert_Value(x, valueTarget().type);
        valueTarget().from_any(a);
    }

    public String get_value() { return value.extract_fixed().toPlainString(); }
    /**
     * Takes an optional sign and digits with at most one point, then truncates toward zero to the
     * scale. With 5 digits and scale 2, "12.3" stores 12.30 and returns true, "123.456" stores
     * 123.45 and returns false, and "1234.5" needs 6 digits and throws InvalidValue.
     */
    public boolean set_value(String s) {
        if (!s.trim().matches("[-+]?\\d*\\.?\\d*")) throw typeMismatch();
        BigDecimal b = new BigDecimal(s.trim()), r = b.setScale(scale, RoundingMode.DOWN);
        if (r.precision() > length) throw invalidValue();
        value.insert_fixed(r, unaliased);
        return r.compareTo(b) == 0;
    }

    public String get_as_string() { return memberNames.get(get_as_ulong()); }
    public void set_as_string(String s) { set_as_ulong(memberNames.indexOf(s)); }
    public int get_as_ulong() { return value.create_input_stream().read_long(); }

    public void set_as_ulong(int v) {
        if (v < 0 || v >= memberNames.size()) throw invalidValue();
        value.read_value(encode(17, v), type);
    }

    public String current_member_name() { return memberNames.get(validIndex(current)); }
    public TCKind current_member_kind() { return memberTypes.get(validIndex(current)).kind(); }
    public NameValuePair[] get_members() { return toNameValuePairs(get_members_as_dyn_any()); }
    public void set_members_as_dyn_any(NameDynAnyPair[] p) { set_members(toNameValuePairs(p)); }

    static NameValuePair[] toNameValuePairs(NameDynAnyPair[] p) {
        return Arrays.stream(p).map(x -> new NameValuePair(x.id, x.value.to_any())).toArray(NameValuePair[]::new);
    }

    public NameDynAnyPair[] get_members_as_dyn_any() {
        if (components == null) throw invalidValue();
        return IntStream.range(0, components.length).mapToObj(i -> new NameDynAnyPair(memberNames.get(i), components[i]))
            .toArray(NameDynAnyPair[]::new);
    }

    /**
     * The count must match the members (InvalidValue) and a non-empty id must name the member at
     * its position (TypeMismatch); an empty id skips that check, and fromAny then checks each
     * value's type.
     */
    public void set_members(NameValuePair[] p) {
        if (p.length != memberTypes.size()) throw invalidValue();
        for (int i = 0; i < p.length; i++) if (!p[i].id.isEmpty() && !p[i].id.equals(memberNames.get(i))) throw typeMismatch();
        setComponents(memberTypes, Arrays.stream(p).map(x -> x.value).toArray(Any[]::new));
    }

    public DynAny get_discriminator() { return components[0]; }
    public TCKind discriminator_kind() { return innerType.kind(); }
    public boolean has_no_active_member() { return memberIndex < 0; }
    public TCKind member_kind() { return memberTypes.get(validIndex(memberIndex)).kind(); }
    public String member_name() { return memberNames.get(validIndex(memberIndex)); }
    public DynAny member() { validIndex(memberIndex); return components[1]; }

    /**
     * The new discriminator must have the discriminator type, and a change of member brings that
     * member's default. components[0] is replaced either way, and the cursor ends on the member,
     * or on the discriminator when none is active.
     */
    public void set_discriminator(DynAny d) {
        DynAnyImpl x = fromAny(innerType, d.to_any());
        if (labelIndex(x) != memberIndex) // else the active member stays
            selectMember(x, null);
        components[0] = x;
        current = components.length - 1;
    }

    public void set_to_default_member() { if (defaultIndex < 0) throw typeMismatch(); selectMember(unusedLabel(), null); }

    /**
     * Only a union with no default and some value matching no label can be left without a member;
     * that value becomes the discriminator.
     */
    public void set_to_no_active_member() {
        if (defaultIndex >= 0 || unusedLabel() == null) throw typeMismatch();
        selectMember(unusedLabel(), null);
    }

    public int get_length() { return components.length; }
    public Any[] get_elements() { return toAnys(components); }
    public DynAny[] get_elements_as_dyn_any() { return components.clone(); }
    public void set_elements_as_dyn_any(DynAny[] d) { set_elements(toAnys(d)); }

    /**
     * A bounded sequence cannot grow past its bound, and new elements are defaults. With no
     * cursor, growing moves it to the first new element (length 3 to 5 gives 3); a cursor past the
     * new end becomes -1.
     */
    public void set_length(int l) {
        if (length > 0 && l > length) throw invalidValue();
        int o = components.length;
        components = Arrays.copyOf(components, l);
        for (int i = o; i < l; i++) components[i] = create(innerType, null);
        current = current < 0 ? (o < l ? o : -1) : current < l ? current : -1;
    }

    public void set_elements(Any[] a) {
        if (kind == 20 ? a.length != length : length > 0 && a.length > length) throw invalidValue();
        setComponents(Collections.nCopies(a.length, innerType), a);
    }

    public boolean is_null() { return components == null; }
    public void set_to_null() { components = null; current = -1; }
    public void set_to_value() { if (components == null) setComponents(createAll(memberTypes, null)); }
    public Any get_boxed_value() { return get_boxed_value_as_dyn_any().to_any(); }
    public void set_boxed_value(Any a) { setComponents(memberTypes, new Any[] {a}); }
    public void set_boxed_value_as_dyn_any(DynAny d) { set_boxed_value(d.to_any()); }
    public DynAny get_boxed_value_as_dyn_any() { if (components == null) throw invalidValue(); return components[0]; }
}
