package com.ibm.rmi.corba;

/** STUB until the data-plane issue. */
public class TypeCodeImpl extends org.omg.CORBA.TypeCode {
    public TypeCodeImpl(int kind) {
    }

    public TypeCodeImpl(ORB orb, String id) {
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, org.omg.CORBA.StructMember[] members) {
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, org.omg.CORBA.TypeCode disc, org.omg.CORBA.UnionMember[] members) {
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, String[] members) {
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, org.omg.CORBA.TypeCode type) {
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name) {
    }

    public TypeCodeImpl(ORB orb, int kind, int bound) {
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, org.omg.CORBA.TypeCode type) {
    }

    public TypeCodeImpl(ORB orb, int kind, int bound, int offset) {
    }

    public TypeCodeImpl(ORB orb, int kind, short digits, short scale) {
    }

    public TypeCodeImpl(ORB orb, int kind, String id, String name, short modifier, org.omg.CORBA.TypeCode base, org.omg.CORBA.ValueMember[] members) {
    }

    public static org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind kind) {
        return get_primitive_tc(kind.value());
    }

    public static org.omg.CORBA.TypeCode get_primitive_tc(int kind) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    public boolean equal(org.omg.CORBA.TypeCode a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public boolean equivalent(org.omg.CORBA.TypeCode a0) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public org.omg.CORBA.TypeCode get_compact_typecode() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public org.omg.CORBA.TCKind kind() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public java.lang.String id() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public java.lang.String name() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public int member_count() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public java.lang.String member_name(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public org.omg.CORBA.TypeCode member_type(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public org.omg.CORBA.Any member_label(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public org.omg.CORBA.TypeCode discriminator_type() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public int default_index() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public int length() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public org.omg.CORBA.TypeCode content_type() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public short fixed_digits() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public short fixed_scale() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public short member_visibility(int a0) throws org.omg.CORBA.TypeCodePackage.BadKind, org.omg.CORBA.TypeCodePackage.Bounds {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public short type_modifier() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
    public org.omg.CORBA.TypeCode concrete_base_type() throws org.omg.CORBA.TypeCodePackage.BadKind {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
}
