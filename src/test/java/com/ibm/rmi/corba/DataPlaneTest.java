/*
 * Tests the marshalling layer directly. It covers CDR streams and encapsulations, colocated
 * streams with fragment observers and buffer pools, TypeCodes including recursive ones, Anys over
 * nested types, the partner version service context and the CodecFactory codecs. orb keeps the ORB
 * it makes in a field so that end can destroy it. l is the primitive TypeCode for long, whose
 * TCKind value is 3.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.rmi.iiop.*;
import java.math.BigDecimal;
import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.portable.*;
import org.omg.IOP.*;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.*;

public class DataPlaneTest {
    ORB orb;
    TypeCode l = TypeCodeImpl.get_primitive_tc(3);

    ORB orb(String... kv) {
        return orb = (ORB) com.ibm.CORBA.iiop.UtilDelegateTest.orb(kv);
    }

    @After
    public void end() { orb.destroy(); }

    Any any(int v) {
        Any a = orb.create_any();
        a.insert_long(v);
        return a;
    }

    StructMember m(String n, TypeCode t) { return new StructMember(n, t, null); }

    @Test
    public void streamsAndByteOrders() {
        // An invalid char encoding setting still lets the ORB build streams.
        CDROutputStream o = (CDROutputStream) orb("com.ibm.CORBA.ORBCharEncoding", "bad").create_output_stream();
        o.write_wchar('\u20ac');
        o.write_string("\u00e9");
        // read_fixed returns the digits without a scale, so -12.30 at scale 2 comes back as -1230.
        o.write_fixed(new BigDecimal("-12.3"), 5, 2);
        o.write_Object(null);
        CDRReader i = (CDRReader) o.create_input_stream();
        assertEquals('\u20ac', i.read_wchar());
        assertEquals(3, o.toByteArray()[7]); // bad: UTF8
        assertEquals("\u00e9", i.read_string());
        assertEquals(new BigDecimal("-1230"), i.read_fixed());
        assertNull(i.read_Object());
        // The 0,0,0,0 bytes are a short plus two bytes of padding, and 8 is the encapsulation
        // length. Inside, the 1 marks little-endian byte order, and after padding comes the long
        // 7.
        i = orb.newInputStream(new byte[] {0, 0, 0, 0, 8, 0, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0}, 16, true);
        i.read_short();
        CDRReader e = i.read_encapsulation();
        assertEquals(7, e.read_long());
        // The encapsulation holds only 8 bytes, so a second long runs past its end.
        assertThrows(MARSHAL.class, () -> e.read_long());
    }

    @Test
    public void colocatedAndPooledBuffers() {
        var got = new java.io.ByteArrayOutputStream();
        // The observer copies each fragment it is handed into got.
        OutputStream o = orb("com.ibm.CORBA.FragmentSize", "2048", "com.ibm.CORBA.LargeDataBufferSize", "8192")
            .create_colocated_outputstream((f, n) -> got.write(f, 0, n), null);
        o.write_long(5);
        o.write_octet_array(new byte[2996], 0, 2996);
        CDRReader i = (CDRReader) o.create_input_stream();
        // All 4 + 2996 = 3000 bytes have reached the observer once the input stream is created.
        assertEquals(3000, got.size());
        assertEquals(5, i.read_long());
        // The buffer taken from the pool is the stream's old one, whose byte 3 is the low byte of
        // the big-endian long 5.
        assertEquals(5, orb.getBufferPool().get()[3]); // given back on growth
        ((CDROutputStream) o).releaseBuffer();
        // After releaseBuffer, the large buffer the stream grew into is back in the large-data
        // pool and still holds the 5.
        assertEquals(5, orb.getLargeDataBufferPool().get()[3]);
    }

    @Test
    public void typeCodes() throws Exception {
        // The placeholder takes on the struct of the same id once n is created, which is why rec
        // then answers member_name like n.
        TypeCode rec = orb().create_recursive_tc("IDL:N:1.0");
        TypeCode n = orb.create_struct_tc("IDL:N:1.0", "N", new StructMember[] {m("v", l), m("n", orb.create_sequence_tc(0, rec))});
        // Offset 1 refers one level out, to the enclosing struct R itself.
        TypeCode r = orb.create_struct_tc("IDL:R:1.0", "R", new StructMember[] {m("k", orb.create_recursive_sequence_tc(0, 1))});
        assertEquals("v", rec.member_name(0));
        assertSame(r, r.member_type(0).content_type());
        OutputStream o = orb.create_output_stream();
        o.write_TypeCode(n);
        // Writing n twice lets the second read return the very TypeCode object read first; the
        // reader also ties the inner sequence back to that struct.
        o.write_TypeCode(n);
        InputStream i = o.create_input_stream();
        TypeCode t = i.read_TypeCode();
        assertTrue(t.equal(n));
        assertSame(t, t.member_type(1).content_type());
        assertSame(t, i.read_TypeCode());
        TypeCode c = n.get_compact_typecode();
        // The compact form drops member names, so it is equivalent to n but not equal to it.
        assertTrue(c.member_name(1).isEmpty() && c.equivalent(n) && !c.equal(n));
        assertThrows(BadKind.class, () -> l.id());
        assertThrows(org.omg.CORBA.TypeCodePackage.Bounds.class, () -> n.member_type(2));
        // Two separately created but identical sequence TypeCodes make the structs compare equal.
        TypeCode q = orb.create_sequence_tc(0, l), p = orb.create_struct_tc("P", "P", new StructMember[] {m("a", q), m("b", q)});
        assertTrue(p.equal(orb.create_struct_tc("P", "P", new StructMember[] {m("a", q), m("b", orb.create_sequence_tc(0, l))})));
    }

    @Test
    public void anys() throws Exception {
        Any a = orb().create_any(), d = orb.create_any();
        assertThrows(BAD_OPERATION.class, () -> a.extract_long());
        // A char outside the default narrow char set raises DATA_CONVERSION, both on its own and
        // inside a string.
        assertThrows(DATA_CONVERSION.class, () -> orb.create_output_stream().write_char('\u0416'));
        assertThrows(DATA_CONVERSION.class, () -> orb.create_output_stream().write_string("\u0416"));
        a.insert_Streamable(new StringHolder("s"));
        assertEquals("s", a.extract_string());
        d.insert_octet((byte) 0);
        // In this union over long, label 1 selects the string member s, and the octet label 0
        // makes d the default member.
        TypeCode u = orb.create_union_tc("IDL:U:1.0", "U", l, new UnionMember[] {
            new UnionMember("s", any(1), orb.create_string_tc(0), null), new UnionMember("d", d, l, null)});
        TypeCode s = orb.create_struct_tc("IDL:S:1.0", "S", new StructMember[] {m("e", orb.create_enum_tc("IDL:E:1.0", "E", new String[] {"A"})),
            m("u", orb.create_sequence_tc(0, u)), m("a", orb.create_alias_tc("IDL:T:1.0", "T", orb.create_array_tc(2, l)))});
        OutputStream o = orb.create_output_stream();
        // The stream follows S: enum value 0, sequence length 2, discriminator 1 with string x,
        // discriminator 7 selecting d with long 8, then the array 3, 4.
        o.write_long_array(new int[] {0, 2, 1}, 0, 3);
        o.write_string("x");
        o.write_long_array(new int[] {7, 8, 3, 4}, 0, 4);
        a.read_value(o.create_input_stream(), s);
        o = orb.create_output_stream();
        o.write_any(a);
        // The round trip through write_any and read_any gives an equal Any. Its stream starts at
        // the struct, so skipping three longs reaches x.
        Any b = o.create_input_stream().read_any();
        assertTrue(b.equal(a));
        InputStream i = b.create_input_stream();
        i.read_long_array(new int[3], 0, 3);
        assertEquals("x", i.read_string());
        d.insert_fixed(new BigDecimal("1.25"));
        // Reading d's fixed value under an alias of its type gives the same number.
        b.read_value(d.create_input_stream(), orb.create_alias_tc("F", "F", d.type()));
        assertEquals(d.extract_fixed(), b.extract_fixed());
    }

    @Test
    public void partnerContext() throws Exception {
        // After the byte-order byte, the context data holds the ushort extended value and then the
        // ulong version.
        byte[] d = orb().getPartnerServiceCtx().getData();
        CDRReader r = orb.newInputStream(d, d.length);
        r.getEndian();
        assertEquals(orb.getPartnerExtended(), r.read_ushort());
        assertEquals(orb.getPartnerVersion(), r.read_ulong());
    }

    @Test
    public void codecs() throws Exception {
        var f = (CodecFactory) orb().resolve_initial_references("CodecFactory");
        Any w = orb.create_any();
        w.insert_wchar('x');
        // m is used both as the minor version 0 to 2 of the CDR encapsulation and as the long
        // round-tripped with and without its TypeCode.
        for (byte m = 0; m < 3; m++) {
            Codec c = f.create_codec(new Encoding(ENCODING_CDR_ENCAPS.value, (byte) 1, m));
            assertTrue(c.decode(c.encode(any(m))).equal(any(m)));
            assertEquals(m, c.decode_value(c.encode_value(any(m)), l).extract_long());
            // A single byte raises FormatMismatch, and two bytes are too short to decode as a
            // long.
            assertThrows(FormatMismatch.class, () -> c.decode(new byte[] {5}));
            assertThrows(TypeMismatch.class, () -> c.decode_value(new byte[] {0, 1}, l));
            // CDR 1.0 defines no wchar encoding, so only minor version 0 rejects the wchar.
            if (m == 0)
                assertThrows(InvalidTypeForEncoding.class, () -> c.encode(w));
        }
        // Encoding format 1 is not a format the factory supports.
        assertThrows(UnknownEncoding.class, () -> f.create_codec(new Encoding((short) 1, (byte) 1, (byte) 0)));
    }
}
