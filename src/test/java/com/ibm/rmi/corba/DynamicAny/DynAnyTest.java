/*
 * Tests DynAnys built by the factory from resolve_initial_references. It covers basic values,
 * nested anys, structs, enums, exceptions, unions, sequences, arrays, fixed, value boxes and
 * values. dyn makes a DynAnyImpl from an Any or a TypeCode, num makes an Any that holds a long,
 * and end destroys the ORB after each test.
 */
package com.ibm.rmi.corba.DynamicAny;

import static org.junit.Assert.*;
import static org.omg.CORBA.TCKind.*;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.DynamicAny.*;
import org.omg.DynamicAny.DynAnyFactoryPackage.InconsistentTypeCode;
import org.omg.DynamicAny.DynAnyPackage.*;

public class DynAnyTest {
    ORB orb = com.ibm.CORBA.iiop.UtilDelegateTest.orb();
    TypeCode lng = orb.get_primitive_tc(tk_long);

    @After
    public void end() {
        orb.destroy();
    }

    DynAnyImpl dyn(java.lang.Object o) throws Exception {
        DynAnyFactory f = DynAnyFactoryHelper.narrow(orb.resolve_initial_references("DynAnyFactory"));
        return (DynAnyImpl) (o instanceof Any ? f.create_dyn_any((Any) o) : f.create_dyn_any_from_type_code((TypeCode) o));
    }

    Any num(int v) {
        Any a = orb.create_any();
        a.insert_long(v);
        return a;
    }

    @Test
    public void basics() throws Exception {
        // x holds an any; inserting d stores d's current value 9, which is 7 + 2.
        DynAnyImpl d = dyn(num(7)), x = dyn(orb.get_primitive_tc(tk_any));
        d.insert_long(d.get_long() + 2);
        x.insert_dyn_any(d);
        assertEquals(9, x.to_any().extract_any().extract_long());
        assertTrue(d.copy().equal(d) && !d.equal(x));
        // After assign, d holds 3 while x still holds 9, which shows the insert copied the value:
        // 9 + 3 = 12.
        d.assign(dyn(num(3)));
        assertEquals(12, x.get_dyn_any().get_long() + d.get_long());
        assertThrows(TypeMismatch.class, () -> d.get_string());
        // A TypeCode of kind Principal cannot become a DynAny.
        assertThrows(InconsistentTypeCode.class, () -> dyn(orb.get_primitive_tc(tk_Principal)));
    }

    @Test
    public void enumStructs() throws Exception {
        var s = dyn(orb.create_struct_tc("S", "S", new StructMember[] {new StructMember("n", lng, null),
            new StructMember("e", orb.create_enum_tc("E", "E", new String[] {"a", "b"}), null)}));
        s.insert_long(5);
        // next moves the cursor from member n to member e.
        s.next();
        var de = (DynAnyImpl) s.current_component();
        de.set_as_string("b");
        // The member name e followed by enum ordinal 1 for b gives e1.
        assertEquals("e1", s.current_member_name() + de.get_as_ulong());
        var t = dyn(s.to_any());
        assertEquals("5b", t.get_members()[0].value.extract_long() + ((DynAnyImpl) t.get_members_as_dyn_any()[1].value).get_as_string());
        var x = dyn(orb.create_exception_tc("X", "X", new StructMember[] {new StructMember("n", lng, null)}));
        // Exception members are set through name and DynAny pairs, like struct members; the first
        // component reads back as 4.
        x.set_members_as_dyn_any(new NameDynAnyPair[] {new NameDynAnyPair("n", dyn(num(4)))});
        assertEquals(4, dyn(x.to_any()).get_long());
    }

    @Test
    public void union() throws Exception {
        Any def = orb.create_any();
        def.insert_octet((byte) 0);
        UnionMember x = new UnionMember("x", num(1), orb.get_primitive_tc(tk_string), null);
        var d = dyn(orb.create_union_tc("U", "U", lng, new UnionMember[] {x, new UnionMember("z", def, lng, null)}));
        d.member().insert_string("hi");
        // The string hi set earlier survives, and the copy reads it back.
        d.set_discriminator(dyn(num(1))); // the same member
        var e = dyn(d.to_any());
        assertEquals("xhi", e.member_name() + e.member().get_string());
        // The default member z is a long, and setting discriminator 1 switches back to the string
        // member x.
        e.set_to_default_member();
        assertEquals(tk_long, e.member_kind());
        e.set_discriminator(dyn(num(1)));
        assertEquals(tk_string, e.member_kind());
        var n = dyn(orb.create_union_tc("V", "V", lng, new UnionMember[] {x}));
        // The union's only member is x and it has no default, so no member is active; reading
        // member from its copy raises InvalidValue.
        n.set_to_no_active_member();
        assertThrows(InvalidValue.class, () -> dyn(n.to_any()).member());
    }

    @Test
    public void sequencesFixed() throws Exception {
        var s = dyn(orb.create_sequence_tc(2, lng));
        // An empty sequence has no current component, so inserting fails until set_length gives it
        // elements; the bound of 2 rejects a length of 3.
        assertThrows(InvalidValue.class, () -> s.insert_long(4));
        s.set_length(2);
        s.insert_long(4);
        assertThrows(InvalidValue.class, () -> s.set_length(3));
        var a = dyn(orb.create_array_tc(2, lng));
        // The array takes the two sequence elements, and its first element reads back as 4.
        a.set_elements_as_dyn_any(s.get_elements_as_dyn_any());
        assertEquals(4, dyn(a.to_any()).get_long());
        var x = dyn(orb.create_fixed_tc((short) 5, (short) 2));
        // Digits beyond scale 2 are dropped, so set_value returns false and 12.34 remains.
        assertFalse(x.set_value("12.345"));
        assertEquals("12.34", dyn(x.to_any()).get_value());
    }

    @Test
    public void values() throws Exception {
        // A value box of long takes and returns an Any that holds a long.
        var b = dyn(orb.create_value_box_tc("B", "B", lng));
        b.set_boxed_value(num(3));
        assertEquals(3, b.get_boxed_value().extract_long());
        var v = dyn(orb.create_value_tc("V", "V", VM_NONE.value, null,
                new ValueMember[] {new ValueMember("a", "", "", "", lng, null, (short) 0)}));
        // A new value DynAny starts out null, so it has no members until set_to_value.
        assertThrows(InvalidValue.class, () -> v.get_members());
        Any s = orb.create_any();
        // StringValueHelper inserts a boxed string, which get_boxed_value reads back.
        StringValueHelper.insert(s, "boxed");
        assertEquals("boxed", dyn(s).get_boxed_value().extract_string());
        v.set_to_value();
        v.insert_long(8);
        assertEquals(8, v.get_members()[0].value.extract_long());
    }
}
