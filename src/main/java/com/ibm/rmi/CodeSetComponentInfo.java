/*
 * Reads, writes and negotiates the code sets tagged component, keeping only the native char and
 * wchar sets. For each kind, negotiate takes the shared native set when both sides agree, else the
 * server's set when Java can map it, else a fallback.
 */
package com.ibm.rmi;

import com.ibm.rmi.iiop.CodeSetMapping;
import org.omg.CORBA.portable.*;

/** The TAG_CODE_SETS component: native char and wchar code sets (none listed for conversion). */
public class CodeSetComponentInfo extends com.ibm.CORBA.iiop.CodeSetComponentInfo {
    public static final int ISO1 = 0x10001, UTF8 = 0x5010001, UTF16 = 0x10109;
    private final int charCodeSet, wcharCodeSet;

    public CodeSetComponentInfo(int charCodeSet, int wcharCodeSet) {
        this.charCodeSet = charCodeSet;
        this.wcharCodeSet = wcharCodeSet;
    }

    private static int nativeSet(InputStream in) {
        int n = in.read_ulong();
        // Conversion sets are read and discarded so that the stream stays positioned.
        for (int k = in.read_ulong(); k > 0; k--)
            in.read_ulong();
        return n;
    }

    public static CodeSetComponentInfo read(InputStream in) {
        return new CodeSetComponentInfo(nativeSet(in), nativeSet(in));
    }

    public void write(OutputStream out) {
        out.write_ulong(charCodeSet);
        out.write_ulong(0);
        out.write_ulong(wcharCodeSet);
        out.write_ulong(0);
    }

    public int[] negotiate(CodeSetComponentInfo s, int wcharDefault) {
        // Without a server component this gives ISO1 and wcharDefault, or UTF16 when wcharDefault
        // is 0; e.g. mine UTF8 and a server's ISO1 that Java maps gives ISO1.
        return s == null ? new int[] {ISO1, wcharDefault != 0 ? wcharDefault : UTF16}
            : new int[] {pick(charCodeSet, s.charCodeSet, UTF8), pick(wcharCodeSet, s.wcharCodeSet, UTF16)};
    }

    private static int pick(int mine, int theirs, int fallback) {
        return mine == theirs ? mine : CodeSetMapping.mapToJavaEncoding(theirs) != null ? theirs : fallback;
    }
}
