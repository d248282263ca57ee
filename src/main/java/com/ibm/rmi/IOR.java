/*
 * Holds an object reference as a type id and a list of profiles, with IIOP ones parsed into
 * Profile and others kept as ServiceContext pairs. read and write use the CDR layout of type id,
 * count, then a tag and octet sequence for each profile. stringify and parse add the "IOR:" prefix
 * and hex over an encapsulation. The encap helpers make the encapsulation streams used here and by
 * Profile.
 */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.*;
import java.util.*;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.portable.*;

/** An object reference: type id and profiles (IIOP ones parsed, others kept as tag and bytes). */
public class IOR extends com.ibm.CORBA.iiop.IOR {
    /**
     * read returns this one instance for any profile count of 0, dropping the type id read.
     */
    public static final IOR NULL = new IOR(null, "");
    private final org.omg.CORBA.ORB orb;
    public final String typeId;
    public final List<Object> profiles = new ArrayList<>();

    public IOR(org.omg.CORBA.ORB orb, String typeId, Object... profiles) {
        this.orb = orb;
        this.typeId = typeId;
        this.profiles.addAll(Arrays.asList(profiles));
    }

    /** Reads the profiles of an IOR whose type id and profile count (not 0) were read already. */
    public IOR(org.omg.CORBA.ORB orb, String typeId, int profileCount, InputStream in) {
        this(orb, typeId);
        while (profileCount-- > 0) {
            int tag = in.read_ulong();
            byte[] d = OctetSeqHelper.read(in);
            // Tag 0 is TAG_INTERNET_IOP.
            profiles.add(tag == 0 ? new Profile(orb, d) : new ServiceContext(tag, d));
        }
    }

    public static IOR read(org.omg.CORBA.ORB orb, InputStream in) {
        String id = in.read_string();
        int n = in.read_ulong();
        return n == 0 ? NULL : new IOR(orb, id, n, in);
    }

    public static IOR parse(org.omg.CORBA.ORB orb, String s) {
        try {
            // Skips the four-character "IOR:" prefix; any runtime failure while decoding, such as
            // bad hex, is rethrown as Corbaloc.bad(s).
            return read(orb, encap(orb, HexFormat.of().parseHex(s.substring(4))));
        } catch (RuntimeException e) {
            throw com.ibm.rmi.corba.Corbaloc.bad(s);
        }
    }

    public void write(OutputStream out) {
        out.write_string(typeId);
        out.write_ulong(profiles.size());
        for (Object p : profiles) {
            boolean iiop = p instanceof Profile;
            out.write_ulong(iiop ? 0 : ((ServiceContext) p).getId());
            OctetSeqHelper.write(out, iiop ? ((Profile) p).toBytes(orb) : ((ServiceContext) p).getData());
        }
    }

    public Profile getProfile() {
        for (Object p : profiles)
            if (p instanceof Profile)
                return (Profile) p;
        return null;
    }

    public boolean isEquivalent(IOR o) {
        Profile a = getProfile(), b = o.getProfile();
        // Two references without IIOP profiles are equivalent; otherwise both first IIOP profiles
        // must match by sameAs.
        return a == null ? b == null : b != null && a.sameAs(b);
    }

    public String stringify() { return stringify(orb); }

    public String stringify(org.omg.CORBA.ORB orb) {
        CDROutputStream out = encap(orb);
        write(out);
        return "IOR:" + HexFormat.of().formatHex(out.toByteArray());
    }

    /** A reader over an encapsulation, its byte order octet read. */
    public static CDRInputStream encap(org.omg.CORBA.ORB orb, byte[] data) {
        CDRInputStream in = new CDRInputStream((com.ibm.rmi.iiop.ORB) orb, data, 0, 0, data.length, false);
        in.getEndian();
        return in;
    }

    /** A writer for an encapsulation, its byte order octet written. */
    public static CDROutputStream encap(org.omg.CORBA.ORB orb) {
        CDROutputStream out = new com.ibm.rmi.iiop.CDROutputStream((com.ibm.rmi.iiop.ORB) orb);
        out.putEndian();
        return out;
    }
}
