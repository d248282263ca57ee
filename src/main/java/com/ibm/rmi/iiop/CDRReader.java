/*
 * Decodes CDR from a shared byte array: each number is aligned to its size relative to base,
 * bounds-checked against end and assembled in the current byte order. Strings follow the
 * negotiated code sets and the GIOP minor version. TypeCodes record their stream offsets so
 * indirections resolve, including across nested encapsulation readers, whose shift keeps offsets
 * measured from the outermost stream. Values are read with chunking, end tags and indirections,
 * with vals, chunkEnd, depth and readingHeader shared across recursive value calls. Every data
 * read first passes through chunk, so chunk lengths are consumed in place.
 */
package com.ibm.rmi.iiop;

import com.ibm.rmi.corba.AnyImpl;
import com.ibm.rmi.corba.TypeCodeImpl;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

public class CDRReader extends org.omg.CORBA_2_3.portable.InputStream {
    protected byte[] buf;
    protected int pos, end, base; // next index, end index, index of offset 0 (see CDRWriter)
    protected boolean little;
    /**
     * GIOP minor version: 0 and 1 use fixed two-byte wchars, 2 uses length-prefixed ones, and 0
     * can reject wchars.
     */
    protected int minor = 2;
    protected ORB orb;
    public ClassLoader loader; // for values read back (colocated streams), or null
    public org.omg.SendingContext.RunTime sender; // the partner's code base
    Charset charCharset, wcharCharset;
    Map<Integer, TypeCode> typeCodesByOffset; // offset + shift -> TypeCode read
    /**
     * Offset of this reader's base within the outermost stream, so pos - base + shift is an
     * outermost offset.
     */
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

    public org.omg.CORBA.ORB orb() { return orb; }
    public void setGIOPMinor(int m) { minor = m; }

    public void setCodeSets(int c, int w) {
        charCharset = CDRWriter.charset(c, "UTF-8");
        wcharCharset = CDRWriter.charset(w, "UTF-16");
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
        // Example: with outer base 0, shift 0 and the body at buf 100, the new reader gets base
        // 100 and shift 100, so a TypeCode at buf 108 has offset 108 in both readers.
        int n = checkLength(read_long());
        chunk(n);
        int at = pos;
        // The outer pos jumps past the whole encapsulation; the new reader starts big-endian until
        // getEndian reads its own byte order.
        CDRReader e = new CDRReader(orb, buf, pos, pos, pos += n, false);
        e.minor = minor;
        e.charCharset = charCharset;
        e.wcharCharset = wcharCharset;
        e.loader = loader;
        e.typeCodesByOffset = typeCodesByOffset;
        e.shift = shift + at - base;
        e.getEndian();
        return e;
    }

    long readNumber(int n) {
        chunk(n);
        // Pads to a multiple of n counted from base: with pos 5, base 0 and n 4, (0 - 5) & 3 adds
        // 3, reaching 8.
        pos += base - pos & n - 1;
        pos += checkLength(n);
        long v = 0;
        // Little-endian takes the last byte as most significant, big-endian the first.
        for (int i = n; i > 0; i--)
            v = little ? v << 8 | buf[pos - n + i - 1] & 0xff : v << 8 | buf[pos - i] & 0xff;
        return v;
    }

    private int checkLength(int n) {
        if (n < 0 || n > end - pos) throw new MARSHAL();
        return n;
    }

    private byte[] bytes(int n) {
        chunk(n);
        return Arrays.copyOfRange(buf, pos, pos += checkLength(n));
    }
    public boolean read_boolean() { return readNumber(1) != 0; }
    public char read_char() { return new String(bytes(1), charCharset).charAt(0); }
    private void noWchar() { if (minor == 0 && (orb == null || !orb.allowReceivingGiop10Wchars())) throw new MARSHAL(); }

    public char read_wchar() {
        noWchar();
        // Before GIOP 1.2 a wchar is a fixed two-byte number; from 1.2 a one-octet length precedes
        // its bytes.
        return minor < 2 ? (char) readNumber(2) : new String(bytes((int) readNumber(1)), wcharCharset).charAt(0);
    }

    public byte read_octet() { return (byte) readNumber(1); }
    public short read_short() { return (short) readNumber(2); }
    public short read_ushort() { return (short) readNumber(2); }
    public int read_long() { return (int) readNumber(4); }
    public int read_ulong() { return (int) readNumber(4); }
    public long read_longlong() { return readNumber(8); }
    public long read_ulonglong() { return readNumber(8); }
    public float read_float() { return Float.intBitsToFloat(read_long()); }
    public double read_double() { return Double.longBitsToDouble(readNumber(8)); }

    public String read_string() {
        int n = read_long();
        // n counts the terminating null, which is dropped; n of 0 gives an empty string.
        return n == 0 ? "" : new String(bytes(n), 0, n - 1, charCharset);
    }

    public String read_wstring() {
        noWchar();
        int n = read_long();
        if (minor > 1) return new String(bytes(n), wcharCharset);
        char[] c = new char[checkLength(n)];
        read_wchar_array(c, 0, n);
        // Before GIOP 1.2, n counts characters including the terminator, which is dropped; max
        // keeps n of 0 from going negative.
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
    public void read_longlong_array(long[] a, int o, int n) { while (n-- > 0) a[o++] = readNumber(8); }
    public void read_ulonglong_array(long[] a, int o, int n) { read_longlong_array(a, o, n); }
    public void read_float_array(float[] a, int o, int n) { while (n-- > 0) a[o++] = read_float(); }
    public void read_double_array(double[] a, int o, int n) { while (n-- > 0) a[o++] = read_double(); }

    /** Reads a fixed with scale 0. */
    public BigDecimal read_fixed() {
        // Two digits per octet, high nibble first, until a low nibble of 10 or more, which is the
        // sign: 0x12 0x3C reads "0123" as 123, and 0x12 0x3D as -123.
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
        // A zero count after the type id is a null reference; otherwise the IOR is built from the
        // id, the count and this stream.
        int n = read_long();
        return n == 0 ? null : orb.IORToObject(new com.ibm.rmi.IOR(orb, id, n, this));
    }

    /** A stub of class c with the delegate of the reference read. */
    public org.omg.CORBA.Object read_Object(Class c) {
        org.omg.CORBA.Object o = read_Object();
        try {
            // c needs a no-argument constructor; any failure, including a null reference, returns
            // the plain reference that was read.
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
        // Nested calls reuse the map, so indirections reach TypeCodes read earlier within the same
        // top-level TypeCode.
        if (typeCodesByOffset != null) return readTypeCode();
        typeCodesByOffset = new HashMap<>();
        TypeCode t;
        try {
            t = readTypeCode();
        } finally {
            // Cleared even when reading fails, so the next top-level read starts with an empty
            // map.
            typeCodesByOffset = null;
        }
        if (orb != null)
            try {
                // An equal cached TypeCode is returned in place of the one read; otherwise a
                // non-empty id stores the new one, and kinds without an id throw BadKind and skip
                // the cache.
                TypeCodeImpl c = orb.getTypeCode(t.id());
                if (c != null && c.equal(t)) return c;
                if (t.id().length() > 0)
                    orb.setTypeCode(t.id(), (TypeCodeImpl) t);
            } catch (org.omg.CORBA.TypeCodePackage.BadKind e) {
            }
        return t;
    }

    private TypeCode readTypeCode() {
        int k = read_long(), at = pos - base + shift - 4;
        if (k == -1) {
            // The indirection counts from its own position, at + 4: a kind at 40 with offset -32
            // points to 12.
            TypeCode t = typeCodesByOffset.get(at + 4 + read_long());
            if (t == null) throw new MARSHAL();
            return t;
        }
        if (k == 18 || k == 27) return new TypeCodeImpl(orb, k, read_long());
        if (k == 28) return new TypeCodeImpl(orb, k, read_short(), read_short());
        // The remaining kinds without an encapsulation go to get_primitive_tc, which throws
        // BAD_PARAM for those it rejects.
        if (k < 14 || k > 22 && k < 29 || k > 33) return TypeCodeImpl.get_primitive_tc(k);
        TypeCodeImpl t = new TypeCodeImpl(k);
        // Registered before its encapsulation is read, so recursive references inside resolve to
        // t.
        typeCodesByOffset.put(at, t);
        t.read(read_encapsulation());
        return t;
    }

    private Map<Integer, java.lang.Object> vals; // offset of a value tag or id string -> the value or string
    /**
     * depth counts chunked values being read; endedDepth is an outer level whose end tag a nested
     * value already consumed; start is the tag offset of the current value.
     */
    private int chunkEnd = -1, depth, endedDepth, start; // chunkEnd: a buf index (-1: not chunked)
    private boolean readingHeader; // a value header or chunk length

    private void chunk(int n) { // before n bytes are read
        // The next long is a chunk length only inside chunked data, at the end of a chunk, and
        // outside a header; readingHeader also stops read_long from recursing here.
        if (n > 0 && pos >= chunkEnd && chunkEnd >= 0 && !readingHeader) {
            readingHeader = true;
            int l = checkLength(read_long());
            chunkEnd = pos + l;
            readingHeader = false;
        }
    }

    public java.lang.Object readAnyOpt() {
        // Reverses CDROutputStream.writeAnyOpt: a kind-32 TypeCode is followed by an abstract
        // interface, and otherwise kind 14 yields a reference and other kinds a value.
        TypeCode t = read_TypeCode();
        if (t.kind().value() == 32)
            return read_abstract_interface();
        Any a = new AnyImpl(orb);
        a.read_value(this, t);
        return t.kind().value() == 14 ? a.extract_Object() : a.extract_Value();
    }

    public java.lang.Object read_abstract_interface() { return read_boolean() ? read_Object() : value(null, null, null); }

    public java.lang.Object read_abstract_interface(Class c) {
        return read_boolean() ? read_Object(c) : value(c, null, null);
    }

    public java.io.Serializable read_value() { return value(null, null, null); }
    public java.io.Serializable read_value(Class c) { return value(c, null, null); }
    public java.io.Serializable read_value(String id) { return value(null, id, null); }
    public java.io.Serializable read_value(BoxedValueHelper h) { return value(null, null, h); }

    /** The state of the value being read, into the instance its ValueFactory made. */
    public java.io.Serializable read_value(java.io.Serializable v) {
        // Registering the instance under the current tag offset before reading its state lets
        // indirections inside that state resolve to it.
        vals.put(start, v);
        ((StreamableValue) v)._read(this);
        return v;
    }

    private String id() {
        // at is the aligned offset where the length long begins, stored so a later -1 indirection,
        // counted from its own offset, finds the string.
        int at = pos - base + 3 & ~3, n = read_long();
        if (n == -1)
            return (String) vals.get(pos - base + read_long());
        String s = new String(bytes(n), 0, Math.max(n - 1, 0), charCharset);
        vals.put(at, s);
        return s;
    }

    private java.io.Serializable value(Class c, String repositoryId, BoxedValueHelper h) {
        if (vals == null)
            vals = new HashMap<Integer, java.lang.Object>();
        readingHeader = true;
        int t = read_long(), at = pos - base;
        // Inside chunked data, a positive long below the tag range is a new chunk's length, and
        // the tag follows it.
        if (chunkEnd >= 0 && t > 0 && t < 0x7fffff00) { // a chunk starts here
            chunkEnd = pos + t;
            t = read_long();
            at = pos - base;
        }
        readingHeader = false;
        if (t == 0)
            return null;
        if (t == -1) {
            // The indirection counts from its own offset; a value still being read is not yet in
            // vals.
            java.lang.Object v = vals.get(at += read_long());
            if (v == null)
                throw new IndirectionException(at); // a value still being read (the ValueHandler resolves it)
            return (java.io.Serializable) v;
        }
        if ((t & 0xffffff00) != 0x7fffff00)
            throw new MARSHAL("bad value tag " + t);
        readingHeader = true;
        // Bit 1 adds a codebase string; with (t & 6) == 0 the caller's repositoryId is used, and 6
        // reads a count of ids, of which the first is kept.
        String cb = (t & 1) != 0 ? id() : null, id = (t & 6) == 0 ? repositoryId : null;
        for (int n = (t & 6) == 6 ? read_long() : (t & 6) / 2; n > 0; n--) {
            String s = id();
            id = id == null ? s : id;
        }
        readingHeader = false;
        if (h == null && id != null && !id.equals(CDRWriter.WSTRING)) // a box: by its Helper
            h = CDRWriter.box(id);
        int st = start;
        start = at - 4;
        // Bit 8 marks chunked encoding; setting chunkEnd to pos makes the first data read take a
        // chunk length.
        if ((t & 8) != 0) {
            depth++;
            chunkEnd = pos;
        }
        java.io.Serializable v;
        try {
            if (h != null)
                v = h.read_value(this);
            else if (CDRWriter.WSTRING.equals(id))
                v = read_wstring();
            else if (id != null && id.startsWith("IDL:"))
                v = ((org.omg.CORBA_2_3.ORB) orb).lookup_value_factory(id).read_value(this);
            else {
                // The class comes from the repository id and codebase, or is c when no id was
                // sent.
                Class k = id == null ? c : javax.rmi.CORBA.Util.loadClass(com.ibm.rmi.util.Utility.className(id), cb,
                    loader != null ? loader : Thread.currentThread().getContextClassLoader());
                v = com.ibm.rmi.io.ValueHandlerPool.createValueHandler().readValue(this, at - 4, k, id, sender);
            }
        } catch (ClassNotFoundException | BAD_PARAM e) {
            throw new MARSHAL(e.toString());
        }
        vals.put(at - 4, v);
        start = st;
        if ((t & 8) != 0) {
            // The loop is skipped when a nested value's end tag already closed this level;
            // readingHeader stays true inside it so these reads take no chunk lengths.
            for (readingHeader = endedDepth == 0; readingHeader;) { // skip to the end tag
                // Skips any chunk data that the value's reader left unread.
                pos = Math.max(pos, chunkEnd);
                int e = read_long();
                if (e < 0) {
                    // An end tag -e closes level e and every level inside it: with an outer value
                    // at depth 1 and a nested one at 2, a nested end tag of -1 sets endedDepth to
                    // 1, and the outer value then skips its own search.
                    endedDepth = -e < depth ? -e : 0;
                    readingHeader = false;
                } else if (e >= 0x7fffff00) {
                    // A value inside the skipped data is read from its tag so that it is
                    // registered for indirections.
                    pos -= 4;
                    readingHeader = false;
                    value(null, null, null);
                    readingHeader = true;
                } else
                    chunkEnd = pos + e;
            }
            endedDepth = endedDepth == depth ? 0 : endedDepth;
            depth--;
        }
        // Inside an outer chunked value its data resumes in a new chunk, so the next read takes a
        // length; at the top level chunking ends.
        chunkEnd = depth > 0 ? pos : -1;
        return v;
    }
}
