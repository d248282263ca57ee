/*
 * A two-way table between OSF code set ids and Java charset names, filled once by the static
 * block. Lookup by id returns the name; lookup by name goes through the runtime's canonical
 * charset name first.
 */
package com.ibm.rmi.iiop;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class CodeSetMapping {
    private static final Map<Integer, String> TO_JAVA = new HashMap<Integer, String>();
    private static final Map<String, Integer> FROM_JAVA = new HashMap<String, Integer>();

    static {
        add(0x00010001, "ISO-8859-1");
        add(0x00010002, "ISO-8859-2");
        add(0x00010005, "ISO-8859-5");
        add(0x0001000f, "ISO-8859-15");
        add(0x00010020, "US-ASCII");
        add(0x00010100, "UTF-16BE");
        add(0x00010109, "UTF-16");
        add(0x05010001, "UTF-8");
        add(0x05000010, "Shift_JIS");
        add(0x00030010, "EUC-JP");
        add(0x10020025, "IBM037");
        add(0x100204e4, "windows-1252");
    }

    private static void add(int id, String name) {
        TO_JAVA.put(id, name);
        FROM_JAVA.put(name, id);
    }

    /** The OSF id for a Java encoding name or alias, 0 when unknown. */
    public static int mapFromJavaEncoding(String name) {
        try {
            // Canonicalising with Charset.forName lets aliases such as UTF8 find the UTF-8 entry.
            // An illegal, unsupported or null name throws a RuntimeException, which gives 0.
            Integer id = FROM_JAVA.get(Charset.forName(name).name());
            return id == null ? 0 : id;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The Java charset name for an OSF id, null when unknown. */
    public static String mapToJavaEncoding(int osfId) {
        return TO_JAVA.get(osfId);
    }
}
