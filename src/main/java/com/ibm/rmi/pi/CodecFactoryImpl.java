/*
 * Builds PortableInterceptor codecs that turn an Any into CDR encapsulation bytes and back, for
 * GIOP minors 0 to 2. Encoding writes the endian flag first, then the Any either with or without
 * its TypeCode. Decoding reads the flag, then either a full Any or a value of a given TypeCode.
 */
package com.ibm.rmi.pi;

import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.iiop.*;
import org.omg.CORBA.*;
import org.omg.IOP.*;
import org.omg.IOP.CodecFactoryPackage.UnknownEncoding;
import org.omg.IOP.CodecPackage.*;

/** CDR encapsulation codecs, GIOP 1.0 to 1.2. */
public class CodecFactoryImpl extends LocalObject implements CodecFactory {
    private final ORB orb;

    public CodecFactoryImpl(ORB orb) { this.orb = orb; }

    public Codec create_codec(Encoding e) throws UnknownEncoding {
        // Any other format, a major other than 1, or a minor outside 0 to 2 gives UnknownEncoding.
        if (e.format != ENCODING_CDR_ENCAPS.value || e.major_version != 1 || e.minor_version < 0 || e.minor_version > 2)
            throw new UnknownEncoding();
        return new CodecImpl(e.minor_version);
    }

    private class CodecImpl extends LocalObject implements Codec {
        private final int minor;

        CodecImpl(int minor) { this.minor = minor; }

        private byte[] enc(Any a, boolean withType) throws InvalidTypeForEncoding {
            try {
                CDROutputStream o = new CDROutputStream((com.ibm.rmi.iiop.ORB) orb);
                o.setGIOPMinor(minor);
                o.putEndian();
                if (withType)
                    o.write_any(a);
                else
                    a.write_value(o);
                return o.toByteArray();
            } catch (SystemException x) {
                throw new InvalidTypeForEncoding(x.toString());
            }
        }

        /** Decodes d (as an Any when t is null); null when the value does not fit t. */
        private Any dec(byte[] d, TypeCode t) throws FormatMismatch {
            CDRReader i = new CDRReader((com.ibm.rmi.iiop.ORB) orb, d, 0, 0, d.length, false);
            Any a = orb.create_any();
            boolean value = false;
            try {
                i.setGIOPMinor(minor);
                i.getEndian();
                if (t == null) return i.read_any();
                // From here on a failed read is not rethrown; the check below reports it as a type
                // mismatch, not a format one.
                value = true;
                a.read_value(i, t);
            } catch (SystemException x) {
                if (!value) throw new FormatMismatch(x.toString());
            }
            // A value decode succeeds only if every byte was consumed and the Any holds the very
            // TypeCode object given; a single leftover byte means TypeMismatch.
            return i.available() == 0 && a.type() == t ? a : null;
        }

        public byte[] encode(Any a) throws InvalidTypeForEncoding { return enc(a, true); }
        public byte[] encode_value(Any a) throws InvalidTypeForEncoding { return enc(a, false); }
        public Any decode(byte[] d) throws FormatMismatch { return dec(d, null); }

        public Any decode_value(byte[] d, TypeCode t) throws FormatMismatch, TypeMismatch {
            Any a = dec(d, t);
            if (a == null) throw new TypeMismatch();
            return a;
        }
    }
}
