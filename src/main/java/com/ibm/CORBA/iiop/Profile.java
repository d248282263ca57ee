/*
 * Converts one IIOP profile to and from its profile_data encapsulation bytes. The reading
 * constructor takes version, host, port and key, then, for minor 1 and above, the tagged
 * components, parsing the code sets one and keeping the rest as raw id and bytes pairs. toBytes
 * writes the code sets component first, then the rest. copy clones a profile under a new key, and
 * sameAs compares endpoint and key.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.IOR;
import com.ibm.rmi.ServiceContext;
import java.util.*;
import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.portable.InputStream;

/** An IIOP profile: GIOP version, host, port, object key and tagged components (code sets parsed). */
public class Profile {
    public final String host;
    public final int port, minor;
    private final ObjectKey key;
    private com.ibm.rmi.CodeSetComponentInfo codeSets;
    public final List<ServiceContext> components = new ArrayList<>(); // tagged components but code sets

    public Profile(String host, int port, int minor, ObjectKey key, com.ibm.rmi.CodeSetComponentInfo codeSets) {
        this.host = host;
        this.port = port;
        this.minor = minor;
        this.key = key;
        this.codeSets = codeSets;
    }

    /** Reads the profile_data of a TAG_INTERNET_IOP profile. */
    public Profile(org.omg.CORBA.ORB orb, byte[] data) {
        InputStream in = IOR.encap(orb, data);
        // The major version octet is skipped, not checked.
        in.read_octet();
        minor = in.read_octet();
        host = in.read_string();
        // The mask keeps ports above 32767 positive; e.g. a ushort read as -1 gives 65535.
        port = in.read_ushort() & 0xffff;
        key = new ObjectKey(OctetSeqHelper.read(in));
        for (int n = minor > 0 ? in.read_ulong() : 0; n > 0; n--) {
            ServiceContext c = new ServiceContext(in.read_ulong(), OctetSeqHelper.read(in));
            if (c.getId() == 1)
                codeSets = com.ibm.rmi.CodeSetComponentInfo.read(IOR.encap(orb, c.getData()));
            else
                components.add(c);
        }
    }

    public byte[] toBytes(org.omg.CORBA.ORB orb) {
        CDROutputStream out = IOR.encap(orb), c = IOR.encap(orb);
        out.write_octet((byte) 1);
        out.write_octet((byte) minor);
        out.write_string(host);
        out.write_ushort((short) port);
        OctetSeqHelper.write(out, key.getBytes());
        if (minor > 0)
            out.write_ulong(components.size() + (codeSets == null ? 0 : 1));
        if (minor > 0 && codeSets != null) {
            codeSets.write(c);
            // Component id 1 is the code sets tag, matched on read above.
            out.write_ulong(1);
            OctetSeqHelper.write(out, c.toByteArray());
        }
        for (ServiceContext s : components) {
            out.write_ulong(s.getId());
            OctetSeqHelper.write(out, s.getData());
        }
        return out.toByteArray();
    }

    public Profile copy(ObjectKey k) {
        Profile p = new Profile(host, port, minor, k, codeSets);
        p.components.addAll(components);
        return p;
    }

    /**
     * Host is compared case-insensitively; minor and components are ignored.
     */
    public boolean sameAs(Profile p) { return port == p.port && host.equalsIgnoreCase(p.host) && key.equals(p.key); }

    public ObjectKey getObjectKeyObject() { return key; }

    public com.ibm.rmi.CodeSetComponentInfo getCodeSetComponentInfo() { return codeSets; }
}
