/*
 * Writes values to one CDR stream from the test ORB and reads them back in order, checking
 * identity and content. The values are an Any holding a cyclic P/C graph, the same C again, null,
 * two streamable Vs, a boxed string and an enum constant, followed by a hand-built value header
 * and a string.
 */
package com.ibm.rmi.iiop;

import static org.junit.Assert.*;
import java.io.*;
import org.junit.Test;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public class ValueTest {
    public static class P implements Serializable { Serializable o; P p; int i; }
    public static class C extends P { // sent chunked
        /**
         * Appends 7 after the default fields. readObject stores it in i, so z.i == 7 shows that
         * the custom data was read back.
         */
        private void writeObject(ObjectOutputStream s) throws IOException { s.defaultWriteObject(); s.writeInt(7); }
        private void readObject(ObjectInputStream s) throws Exception { s.defaultReadObject(); i = s.readInt(); }
    }
    /**
     * V is its own value factory. read_value passes this to the stream, so a value read through
     * the factory fills this very instance and returns it.
     */
    public static class V implements StreamableValue, ValueFactory {
        int n;
        public String[] _truncatable_ids() { return new String[] {"IDL:com/ibm/rmi/iiop/ValueTest$V:1.0"}; }
        public TypeCode _type() { return null; }
        public void _write(OutputStream o) { o.write_long(n); }
        public void _read(InputStream i) { n = i.read_long(); }
        public Serializable read_value(org.omg.CORBA_2_3.portable.InputStream i) { return i.read_value(this); }
    }
    public static class VDefaultFactory extends V {}
    public enum E { A { } }

    @Test public void values() {
        ORB orb = (ORB) com.ibm.CORBA.iiop.UtilDelegateTest.orb();
        var out = (CDRWriter) orb.create_output_stream();
        P a = new P(); C c = new C();
        a.o = c; c.p = a; c.o = "s";
        V v = new V(); v.n = 5;
        Any y = orb.create_any();
        y.insert_Value(a);
        out.write_any(y); out.write_value(c); out.write_value(null); out.write_value(v);
        out.write_value("w", StringValueHelper.id()); out.write_value(new V()); out.write_value(E.A);
        out.write_long(0x7fffff00); out.write_string("b"); // no id in the header
        var in = (CDRReader) out.create_input_stream();
        P x = (P) in.read_any().extract_Value();
        C z = (C) x.o;
        // z == in.read_value() requires the second write of c to come back as the instance already
        // reached through the Any.
        assertTrue(z.p == x && z == in.read_value() && z.i == 7 && z.o.equals("s") && in.read_value() == null);
        assertTrue(((V) in.read_value()).n == 5 && in.read_value(new StringValueHelper()).equals("w"));
        // The factory is registered only after the first V is read, so only the later V is built
        // by v, and assertSame holds.
        orb.register_value_factory(v._truncatable_ids()[0], v);
        assertSame(v, in.read_value());
        assertTrue(in.read_value() == E.A && in.read_value(StringValueHelper.id()).equals("b"));
        orb.destroy();
    }
}
