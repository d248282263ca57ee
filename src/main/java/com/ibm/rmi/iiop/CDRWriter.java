/*
 * Encodes CORBA data into a growable big-endian byte buffer. Every primitive goes through
 * writeNumber, which pads to the value's size measured from base and calls more, and through it
 * grow, when space runs out. TypeCodes and values are written recursively. Maps of what is already
 * on the stream turn repeats and recursive references into negative offsets back to the earlier
 * copy. Encapsulations are separate writers that inherit the code sets, GIOP minor, TypeCode mode
 * and offset map, and are copied in as octet sequences. Chunked values keep chunk and depth across
 * nested calls, so more and write_octet_array close and reopen chunks around buffer growth.
 */
package com.ibm.rmi.iiop;

import java.math.*;
import java.nio.charset.Charset;
import java.util.*;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.BoxedValueHelper;

/** The CDR encoder (big-endian) behind every output stream of the ORB. */
public class CDRWriter extends org.omg.CORBA_2_3.portable.OutputStream {
    protected byte[] buf; // buf[0..pos) is written
    protected int pos, base; // base: index of stream offset 0 (alignment and TypeCode offsets use pos - base)
    protected BufferPool pool; // where buf came from, or null
    protected int minor = 2; // GIOP minor: 0 no wchar, 1 fixed-width wchar, 2 octet-counted wchar/wstring
    protected ORB orb;
    Charset charCharset, wcharCharset;
    public int tcMode; // TypeCodes: 0 full, 1 no names (compact), 2 no names or aliases (equivalence)
    Map<TypeCode, Integer> typeCodeOffsets; // TypeCodes enclosing the one being written -> offset + shift
    /**
     * Where this writer's stream offset 0 lies inside the outermost TypeCode stream, so offsets
     * recorded in nested encapsulations compare with enclosing ones; encapsulation sets it.
     */
    int shift;

    public static int getDefaultBufferSize() { return 1024; }

    public CDRWriter(ORB orb) {
        this.orb = orb;
        // A pool buffer is taken at whatever size the pool hands out; 1024 applies only without a
        // pool.
        buf = take(orb == null ? null : orb.getBufferPool(), 1024);
        setCodeSets(orb == null ? 0 : orb.getCharEncoding(), orb == null ? 0 : orb.getWCharEncoding());
    }

    public org.omg.CORBA.ORB orb() { return orb; }
    public void setGIOPMinor(int m) { minor = m; }

    /** The char and wchar code sets (OSF ids); UTF-8 and UTF-16 for unknown ones. */
    public void setCodeSets(int c, int w) {
        charCharset = charset(c, "UTF-8");
        wcharCharset = charset(w, "UTF-16");
        // Java's UTF-16 encoder puts a byte-order mark before its output, so a plain UTF-16
        // choice, whether the default or from the id table, becomes UTF-16BE, which writes none.
        if (wcharCharset.name().equals("UTF-16"))
            wcharCharset = Charset.forName("UTF-16BE");
    }

    static Charset charset(int id, String dflt) {
        String n = CodeSetMapping.mapToJavaEncoding(id);
        // An id the table doesn't know falls back to dflt.
        return Charset.forName(n == null ? dflt : n);
    }

    private byte[] take(BufferPool p, int n) {
        pool = p;
        return p == null ? new byte[n] : p.get();
    }

    /** Called when fewer than n bytes are free; on return n must be (default: a bigger buffer). */
    protected void grow(int n) {
        BufferPool l = orb == null ? null : orb.getLargeDataBufferPool(), old = pool;
        byte[] o = buf;
        // A large-data pool buffer is used only if that pool exists, isn't the one buf came from,
        // and holds pos + n bytes. Otherwise a new array of max(pos + n, twice the old length) is
        // made: 1024 bytes full at pos 1020 with n 12 gives 2048.
        buf = l != null && l != old && pos + n <= l.size ? take(l, 0) : take(null, Math.max(pos + n, 2 * o.length));
        System.arraycopy(o, 0, buf, 0, pos);
        // The old buffer returns to its pool only after its bytes are copied.
        if (old != null)
            old.put(o);
    }

    void writeNumber(long v, int n) {
        // The padding (base - pos) & (n - 1) brings the stream offset to a multiple of n, which
        // must be a power of two: with base 0, pos 5 and n 4 it is 3, so the value starts at 8.
        if (pos + (base - pos & n - 1) + n > buf.length)
            more((base - pos & n - 1) + n);
        // Padding is recomputed after more, since more may end and restart a chunk and so move
        // pos.
        for (int p = base - pos & n - 1; p > 0; p--)
            buf[pos++] = 0;
        // Most significant byte first: for n 4 the shifts are 24, 16, 8, 0, and bits of v above n
        // bytes are dropped.
        for (int i = n; i > 0;)
            buf[pos++] = (byte) (v >>> 8 * --i);
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        // A reader over a copy of buf[0..pos), so later writes don't reach it, with this writer's
        // GIOP minor and code sets so it decodes as the writes encoded.
        CDRReader r = new CDRReader(orb, Arrays.copyOf(buf, pos), 0, base, pos, false);
        r.minor = minor;
        r.charCharset = charCharset;
        r.wcharCharset = wcharCharset;
        return r;
    }

    /** A writer for an encapsulation, byte-order octet written, for write_encapsulation. */
    public CDROutputStream encapsulation() {
        CDROutputStream o = new CDROutputStream(orb);
        CDRWriter e = o;
        e.minor = minor;
        e.charCharset = charCharset;
        e.wcharCharset = wcharCharset;
        e.tcMode = tcMode;
        // The same map object is shared, so a TypeCode nested in the encapsulation can refer back
        // to one still being written here.
        e.typeCodeOffsets = typeCodeOffsets;
        // The encapsulation's offset 0 lies after the 4-aligned ulong length that
        // write_encapsulation puts first: with pos - base 10 and shift 0 the length sits at 12 and
        // the data at 16, so shift becomes 16.
        e.shift = shift + (pos - base + 3 & ~3) + 4;
        // The leading octet 0 marks the encapsulation big-endian.
        e.writeNumber(0, 1);
        return o;
    }

    /** Writes the encapsulation as an octet sequence and releases its buffer. */
    public void write_encapsulation(CDROutputStream e) {
        write_ulong(e.pos);
        write_octet_array(e.buf, 0, e.pos);
        // e's buffer is released, so e must not be written or read afterwards.
        e.releaseBuffer();
    }

    public void write_boolean(boolean b) { writeNumber(b ? 1 : 0, 1); }

    public void write_char(char c) {
        byte[] b = encode("" + c, charCharset);
        // The char must encode to exactly one byte in the char code set; in UTF-8 'é' takes two
        // bytes and raises DATA_CONVERSION.
        if (b.length != 1) throw new DATA_CONVERSION();
        writeNumber(b[0], 1);
    }

    /**
     * With GIOP minor 0, wchar and wstring fail with MARSHAL unless the ORB allows sending them.
     */
    private void noWchar() { if (minor == 0 && (orb == null || !orb.allowSendingGiop10Wchars())) throw new MARSHAL(); }

    public void write_wchar(char c) {
        noWchar();
        // Before minor 2 a wchar is its raw 2-byte UTF-16 unit, aligned to 2; from 2 it is an
        // octet count and the code set's bytes, e.g. 'A' in UTF-16BE as 2, 0x00, 0x41.
        if (minor < 2)
            writeNumber(c, 2);
        else
            bytes(encode("" + c, wcharCharset), 1);
    }

    private void bytes(byte[] b, int n) {
        writeNumber(b.length, n);
        write_octet_array(b, 0, b.length);
    }

    private static byte[] encode(String s, Charset c) {
        // String.getBytes would quietly substitute unmappable characters, so they are rejected
        // with DATA_CONVERSION first.
        if (!c.newEncoder().canEncode(s)) throw new DATA_CONVERSION();
        return s.getBytes(c);
    }

    public void write_octet(byte b) { writeNumber(b, 1); }
    public void write_short(short v) { writeNumber(v, 2); }
    public void write_ushort(short v) { writeNumber(v, 2); }
    /**
     * Signed and unsigned forms write the same bits, so they share writers.
     */
    public void write_long(int v) { writeNumber(v, 4); }
    public void write_ulong(int v) { writeNumber(v, 4); }
    public void write_longlong(long v) { writeNumber(v, 8); }
    public void write_ulonglong(long v) { writeNumber(v, 8); }
    public void write_float(float v) { writeNumber(Float.floatToIntBits(v), 4); }
    public void write_double(double v) { writeNumber(Double.doubleToLongBits(v), 8); }
    /**
     * The NUL is encoded with the string and counted in the length: "ab" is the ulong 3, then 'a',
     * 'b', 0.
     */
    public void write_string(String s) { bytes(encode(s + "\0", charCharset), 4); }

    public void write_wstring(String s) {
        noWchar();
        // From minor 2 the length counts encoded bytes with no terminator ("ab" in UTF-16BE: 4,
        // then four bytes). Before that it counts chars plus the NUL, each written as a 2-byte
        // wchar.
        if (minor > 1)
            bytes(encode(s, wcharCharset), 4);
        else {
            write_ulong(s.length() + 1);
            write_wchar_array((s + "\0").toCharArray(), 0, s.length() + 1);
        }
    }

    public void write_boolean_array(boolean[] a, int o, int n) { while (n-- > 0) write_boolean(a[o++]); }
    public void write_char_array(char[] a, int o, int n) { while (n-- > 0) write_char(a[o++]); }
    public void write_wchar_array(char[] a, int o, int n) { while (n-- > 0) write_wchar(a[o++]); }

    public void write_octet_array(byte[] a, int o, int n) {
        boolean own = chunk >= 0 && pos + n > buf.length; // in a chunk of its own, so that it is not split
        if (own) {
            // Ending the open chunk sets chunk to -1, so any more during the copy neither closes
            // nor restarts a chunk. The array then stays whole inside the chunk whose length n is
            // written up front.
            endChunk();
            write_long(n);
        }
        // Copies as much as fits, then grows by at least one byte, until all n bytes are in.
        for (int k; n > 0; pos += k, o += k, n -= k) {
            if (pos == buf.length)
                more(1);
            System.arraycopy(a, o, buf, pos, k = Math.min(n, buf.length - pos));
        }
        if (own)
            startChunk();
    }

    /**
     * Each element is aligned on its own, so only the first can add padding.
     */
    public void write_short_array(short[] a, int o, int n) { while (n-- > 0) writeNumber(a[o++], 2); }
    public void write_ushort_array(short[] a, int o, int n) { write_short_array(a, o, n); }
    public void write_long_array(int[] a, int o, int n) { while (n-- > 0) writeNumber(a[o++], 4); }
    public void write_ulong_array(int[] a, int o, int n) { write_long_array(a, o, n); }
    public void write_longlong_array(long[] a, int o, int n) { while (n-- > 0) writeNumber(a[o++], 8); }
    public void write_ulonglong_array(long[] a, int o, int n) { write_longlong_array(a, o, n); }
    public void write_float_array(float[] a, int o, int n) { while (n-- > 0) write_float(a[o++]); }
    public void write_double_array(double[] a, int o, int n) { while (n-- > 0) write_double(a[o++]); }
    /**
     * A negative scale counts as 0, and d 0 sets no minimum digit count.
     */
    public void write_fixed(BigDecimal v) { write_fixed(v, 0, Math.max(v.scale(), 0)); }

    /** Writes v as a fixed of scale s and at least d digits. */
    public void write_fixed(BigDecimal v, int d, int s) {
        String u = v.setScale(s, RoundingMode.HALF_UP).unscaledValue().abs().toString();
        // Zeros are prefixed until there are at least d digits and an odd count, so the digits
        // plus the sign nibble fill whole bytes.
        while (u.length() < d || u.length() % 2 == 0)
            u = "0" + u;
        // Two digits go in each byte, high nibble first, and the last low nibble is the sign, 12
        // positive or 13 negative: -1.5 at scale 1 gives digits 015, written as 0x01, 0x5D.
        for (int i = 0; i < u.length(); i += 2)
            writeNumber((u.charAt(i) - '0') << 4 | (i + 1 < u.length() ? u.charAt(i + 1) - '0' : v.signum() < 0 ? 13 : 12), 1);
    }

    public void write_Object(org.omg.CORBA.Object o) {
        if (o != null)
            ((com.ibm.rmi.IOR) orb.objectToIOR(o)).write(this);
        else {
            // A null reference goes out as an empty type id and zero profiles.
            write_string("");
            write_long(0);
        }
    }

    public void write_any(Any a) {
        write_TypeCode(a.type());
        a.write_value(this);
    }

    public void write_TypeCode(TypeCode t) {
        // Only the outermost call creates the map and the finally clears it, so each top-level
        // TypeCode starts with no back references; nested TypeCodes go through writeTypeCode
        // directly.
        boolean top = typeCodeOffsets == null;
        // Identity keys: back references go only to the same TypeCode object, never to an equal
        // but distinct one.
        if (top)
            typeCodeOffsets = new IdentityHashMap<>();
        try {
            writeTypeCode(t);
        } catch (UserException e) {
            // A UserException from a TypeCode accessor surfaces as BAD_TYPECODE.
            throw new BAD_TYPECODE();
        } finally {
            if (top)
                typeCodeOffsets = null;
        }
    }

    private void writeTypeCode(TypeCode t) throws UserException {
        int k = t == null ? 0 : t.kind().value(), c = 0, di = -1; // null: tk_null (a value's absent concrete base)
        Integer at = typeCodeOffsets.get(t);
        // In tcMode 2 a TypeCode of kind 21 is not written itself; its content type takes its
        // place.
        if (tcMode > 1 && k == 21)
            writeTypeCode(t.content_type());
        else if (at != null) {
            // A TypeCode enclosing this one is referenced instead: -1, then the offset from the
            // offset field back to that TypeCode's kind. With the kind at 8 and the -1 at 40, that
            // is 8 - 44 = -36.
            writeNumber(-1, 4);
            writeNumber(at - (pos - base + shift), 4);
        } else {
            writeNumber(k, 4);
            // Kinds 18 and 27 carry their bound, and kind 28 its digits and scale, inline with no
            // encapsulation.
            if (k == 18 || k == 27)
                writeNumber(t.length(), 4);
            if (k == 28) {
                writeNumber(t.fixed_digits(), 2);
                writeNumber(t.fixed_scale(), 2);
            }
            // These kinds have no encapsulation, so nothing more is written and nothing is
            // registered.
            if (k < 14 || k > 22 && k < 29 || k == 18) return;
            // The kind's offset (4 back from pos, plus shift) is registered before the members, so
            // a member referring back to this TypeCode becomes an indirection. It is removed
            // afterwards, leaving only enclosing TypeCodes in the map.
            typeCodeOffsets.put(t, pos - base + shift - 4);
            CDRWriter e = encapsulation();
            // Kinds 19 and 20 have no id or name; with tcMode 1 or 2 names are written empty.
            if (k != 19 && k != 20) {
                e.write_string(t.id());
                e.write_string(tcMode > 0 ? "" : t.name());
            }
            if (k == 29)
                e.writeNumber(t.type_modifier(), 2);
            if ((0x60390000L >> k & 1) != 0) // content, discriminator or base type
                e.writeTypeCode(k == 16 ? t.discriminator_type() : k == 29 ? t.concrete_base_type() : t.content_type());
            if (k == 16 || k == 19 || k == 20)
                e.writeNumber(k == 16 ? di = t.default_index() : t.length(), 4);
            // The mask selects the kinds with members; for the rest c stays 0 and the loop is
            // skipped.
            if ((0x20438000 >> k & 1) != 0)
                e.writeNumber(c = t.member_count(), 4);
            for (int i = 0; i < c; i++) {
                if (k == 16) {
                    Any a = t.member_label(i);
                    if (i == di) { // a 0 of the discriminator type
                        // Eight zero bytes cover the widest discriminator, and the default
                        // member's label is written as that zero instead of its own label.
                        CDRReader z = new CDRReader(null, new byte[8], 0, 0, 8, false);
                        z.minor = 1;
                        (a = new com.ibm.rmi.corba.AnyImpl(null)).read_value(z, t.discriminator_type());
                    }
                    a.write_value(e);
                }
                e.write_string(tcMode > 0 ? "" : t.member_name(i));
                // Kind 17 members have names only.
                if (k != 17)
                    e.writeTypeCode(t.member_type(i));
                if (k == 29)
                    e.writeNumber(t.member_visibility(i), 2);
            }
            write_encapsulation((CDROutputStream) e);
            typeCodeOffsets.remove(t);
        }
    }

    // Values (CORBA 2.3 CDR): tag 0x7fffff00 | 1 codebase | 2 repository id | 8 chunked, then the state;
    // null is 0; a value or id string written before is -1 and the offset back to it.
    public static final String WSTRING = "IDL:omg.org/CORBA/WStringValue:1.0";
    /**
     * Each value already in this stream, by identity, mapped to the stream offset of its tag.
     */
    private Map<java.lang.Object, Integer> vals;
    /**
     * Codebase and repository id strings, by equality, mapped to the offset of their length ulong.
     */
    private Map<String, Integer> ids;
    private int chunk = -1, depth; // buf index of the open chunk's data (-1: none); chunked values open

    public void write_value(java.io.Serializable v) { value(v, null); }
    public void write_value(java.io.Serializable v, Class c) { value(v, null); }
    public void write_value(java.io.Serializable v, String id) { value(v, box(id)); }
    public void write_value(java.io.Serializable v, org.omg.CORBA.portable.BoxedValueHelper h) { value(v, h); }

    /** The Helper of the box an IDL id names, or null. */
    static BoxedValueHelper box(String id) {
        try {
            // Only IDL ids are looked up, as the id's class name plus Helper through the context
            // class loader. Any failure to load, build or cast the helper yields null, so the
            // value is written without one.
            if (id.startsWith("IDL:"))
                return (BoxedValueHelper) Thread.currentThread().getContextClassLoader()
                    .loadClass(com.ibm.rmi.util.Utility.className(id) + "Helper").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
        }
        return null;
    }

    public void write_abstract_interface(java.lang.Object o) {
        // The boolean tells which follows: true and an object reference, or false and a value,
        // where null is value tag 0.
        boolean r = o instanceof org.omg.CORBA.Object;
        if (!r && o != null && !(o instanceof java.io.Serializable))
            com.ibm.rmi.util.Utility.throwNotSerializableForCorba(o.getClass().getName());
        write_boolean(r);
        if (r)
            write_Object((org.omg.CORBA.Object) o);
        else
            value((java.io.Serializable) o, null);
    }

    private boolean again(Integer at) {
        // The -1 marker, then the distance from the offset field back to the earlier item: a tag
        // at 16 with the -1 at 100 gives 16 - 104 = -88.
        if (at != null) {
            write_long(-1);
            write_long(at - (pos - base));
        }
        return at != null;
    }

    private void id(String s) {
        if (!again(ids.get(s))) {
            // write_string pads to 4 before its length, so the offset recorded is pos - base
            // rounded up, 13 becoming 16. No chunk is open here, so more cannot slip a chunk
            // header in front of the string.
            ids.put(s, pos - base + 3 & ~3);
            write_string(s);
        }
    }

    private void value(java.io.Serializable v, org.omg.CORBA.portable.BoxedValueHelper h) {
        if (vals == null) {
            vals = new IdentityHashMap<java.lang.Object, Integer>();
            ids = new HashMap<String, Integer>();
        }
        if (v == null)
            write_long(0);
        // Null gets tag 0 and stops; a value written before becomes an indirection.
        if (v == null || again(vals.get(v)))
            return;
        javax.rmi.CORBA.ValueHandler vh = null;
        // A helper's id comes first, then the WStringValue id for a String. A StreamableValue uses
        // its first truncatable id, and anything else goes through the RMI ValueHandler.
        String id = h != null ? h.get_id() : v instanceof String ? WSTRING : null, cb = null;
        if (id == null && v instanceof org.omg.CORBA.portable.StreamableValue)
            id = ((org.omg.CORBA.portable.StreamableValue) v)._truncatable_ids()[0];
        else if (id == null) {
            vh = com.ibm.rmi.io.ValueHandlerPool.createValueHandler();
            java.io.Serializable r = vh.writeReplace(v);
            if (r != v) { // the replacement goes instead, and v stands for it
                value(r, null);
                // v gets the replacement's tag offset, so a later write of v also points at the
                // replacement.
                vals.put(v, vals.get(r));
                return;
            }
            // An enum constant with a body is a subclass, so its declaring class names it.
            Class k = v instanceof Enum ? ((Enum) v).getDeclaringClass() : v.getClass();
            id = vh.getRMIRepositoryID(k);
            cb = javax.rmi.CORBA.Util.getCodebase(k);
        }
        // Inside a chunked value everything nested is chunked too; outside one, only
        // custom-marshaled classes are.
        boolean ch = depth > 0 || vh != null && vh.isCustomMarshaled(v.getClass());
        // A tag may not sit inside a chunk, so any enclosing value's chunk is closed first; this
        // also leaves chunk at -1 while the tag and ids are written.
        endChunk();
        write_long(0x7fffff02 | (cb == null ? 0 : 1) | (ch ? 8 : 0));
        // The tag offset is recorded before the state, so a reference back to v from inside its
        // own state becomes an indirection.
        vals.put(v, pos - base - 4);
        if (cb != null)
            id(cb);
        id(id);
        if (ch) {
            depth++;
            startChunk();
        }
        if (h != null)
            h.write_value(this, v);
        else if (v instanceof Enum) // its name, for the ValueHandler
            value(((Enum) v).name(), null);
        else if (vh != null)
            vh.writeValue(this, v);
        else if (id == WSTRING)
            write_wstring((String) v);
        else
            ((org.omg.CORBA.portable.StreamableValue) v)._write(this);
        if (ch) {
            endChunk();
            // The end tag is the negated nesting depth, -1 for the outermost chunked value.
            write_long(-depth--);
        }
        // Back inside an enclosing chunked value, a new chunk holds the rest of its state. An
        // inner chunked value in an outer one reads: outer tag, chunk, inner tag, chunk, -2,
        // chunk, -1, with an empty chunk dropped.
        if (depth > 0)
            startChunk();
    }

    private void startChunk() {
        // A length placeholder; chunk marks where the data starts, after write_long's alignment.
        write_long(0);
        chunk = pos;
    }

    private void endChunk() {
        if (pos == chunk)
            pos -= 4; // an empty chunk is dropped
        else
            for (int i = 0; i < 4 && chunk >= 0; i++)
                buf[chunk - 4 + i] = (byte) (pos - chunk >>> 24 - 8 * i);
        chunk = -1;
    }

    /** grow, with the open chunk ended first (a grow may send the buffer) and a new one started after. */
    private void more(int n) {
        int c = chunk;
        endChunk();
        // The extra 8 bytes leave room for a restarted chunk's placeholder and its padding, so
        // startChunk does not grow again.
        grow(n + 8);
        if (c >= 0)
            startChunk();
    }
}
