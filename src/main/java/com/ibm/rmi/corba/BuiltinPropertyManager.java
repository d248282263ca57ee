/*
 * Gives the ORB the full list of property names it parses, plus the URL-valued ones, to read into
 * its Properties, and then serves lookups from that set. Every property read is traced as value,
 * result and source, with values masked for names marked hidden. After init only CommTrace may be
 * changed, and a change is passed on to the interop settings. IntParser turns int properties into
 * values with defaults, range checks and multiples, tracing each outcome.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.PropertyManager;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Owns every property name that the ORB itself parses.
 */
public class BuiltinPropertyManager implements PropertyManager {
    private static final String CLASS = BuiltinPropertyManager.class.getName();
    static final String COMM_TRACE = "com.ibm.CORBA.CommTrace";
    /**
     * These names are passed to readProperties separately from NAMES, as the URL-valued ones.
     */
    private static final String[] URL_NAMES = {
        "com.ibm.CORBA.InitialReferencesURL", "org.omg.CORBA.ORBInitialServices"};
    private static final String[] NAMES = {
        "com.ibm.CORBA.AllowUserInterrupt", "com.ibm.CORBA.AlwaysUseOMG4796", "com.ibm.CORBA.BootstrapHost",
        "com.ibm.CORBA.BootstrapPort", "com.ibm.CORBA.BufferSize", "com.ibm.CORBA.CodebaseURLEnabled", COMM_TRACE,
        "com.ibm.CORBA.ConnectTimeout", "com.ibm.CORBA.ConnectionMultiplicity", "com.ibm.CORBA.Debug",
        "com.ibm.CORBA.Debug.Output", "com.ibm.CORBA.DisableOMG3681", "com.ibm.CORBA.DynamicStubs",
        "com.ibm.CORBA.EnableServerKeepAlive", "com.ibm.CORBA.FragmentSize", "com.ibm.CORBA.FragmentTimeout",
        "com.ibm.CORBA.GIOPAddressingDisposition", "com.ibm.CORBA.HidePropertyValues",
        "com.ibm.CORBA.InitialReferencesURL", "com.ibm.CORBA.LargeDataBufferSize", "com.ibm.CORBA.ListenerPort",
        "com.ibm.CORBA.LocalHost", "com.ibm.CORBA.LocateRequestTimeout", "com.ibm.CORBA.MaxBufferPoolSize",
        "com.ibm.CORBA.MaxGIOPMinor", "com.ibm.CORBA.MaxLargeDataBufferPoolSize", "com.ibm.CORBA.MaxOpenConnections",
        "com.ibm.CORBA.MinOpenConnections", "com.ibm.CORBA.NoLocalInterceptors", "com.ibm.CORBA.ORBCharEncoding",
        "com.ibm.CORBA.ORBWCharDefault", "com.ibm.CORBA.RasManager", "com.ibm.CORBA.RequestTimeout",
        "com.ibm.CORBA.SINOClient", "com.ibm.CORBA.SendConnectionContexts",
        "com.ibm.CORBA.SendingContextRunTimeSupported", "com.ibm.CORBA.ServerId",
        "com.ibm.CORBA.ServerSocketQueueDepth", "com.ibm.CORBA.ThreadPool.InactivityTimeout",
        "com.ibm.CORBA.ThreadPool.IsGrowable", "com.ibm.CORBA.ThreadPool.MaximumSize",
        "com.ibm.CORBA.ThreadPool.MinimumSize", "com.ibm.CORBA.TransportMode", "com.ibm.CORBA.UseHarmonyClassLibrary",
        "com.ibm.CORBA.UseOMG5689", "com.ibm.CORBA.enableClientCallbacks", "com.ibm.CORBA.enableLocateRequest",
        "com.ibm.CORBA.iiop.noLocalCopies", "com.ibm.CORBA.requestRetriesCount", "com.ibm.CORBA.requestRetriesDelay",
        "com.ibm.CORBA.sendCodeSetContext", "com.sun.CORBA.ORBServerHost", "com.sun.CORBA.ORBServerPort",
        "org.omg.CORBA.ORBId", "org.omg.CORBA.ORBInitialHost", "org.omg.CORBA.ORBInitialPort",
        "org.omg.CORBA.ORBInitialServices", "org.omg.CORBA.ORBListenEndpoints",
        "org.omg.CORBA.ORBNoProprietaryActivation", "org.omg.CORBA.ORBServerId"};

    private final ORB orb;
    /**
     * Names whose values are traced as asterisks; filled by addHiddenProperty and by
     * HidePropertyValues.
     */
    private final Set<String> hidden = new HashSet<String>();
    /**
     * Empty until getProperties runs, so getProperty returns null before then.
     */
    private Properties props = new Properties();
    public final IntParser intParser = new IntParser();

    public BuiltinPropertyManager(ORB orb) {
        this.orb = orb;
    }

    public Properties getProperties() {
        // Replaces the whole property set with what the ORB reads for these names.
        return props = orb.readProperties(this, NAMES, URL_NAMES);
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    /** Only the dynamic property com.ibm.CORBA.CommTrace can change after init. */
    public boolean setProperty(String name, String value) {
        if (!COMM_TRACE.equals(name))
            return false;
        // The new value is stored before interop reads the setting again.
        props.put(name, value);
        orb.interop.readProperties();
        return true;
    }

    public void override(String name, PropertyManager newOwner) {
    }

    public void addHiddenProperty(String name) {
        hidden.add(name);
    }

    private String show(String name, String value) {
        // A null value is still shown as null for a hidden name, so a missing property stays
        // visible.
        return hidden.contains(name) && value != null ? "********" : value;
    }

    public void traceProperty(String name, String value, String where) {
        // Without a separate result the value is traced as its own result, and the source defaults
        // to "default".
        traceProperty(name, value, value, "default", where, "");
    }

    public void traceProperty(String name, String value, String source, String where) {
        traceProperty(name, value, value, source, where, "");
    }

    public void traceProperty(String name, String value, String result, String source, String where) {
        traceProperty(name, value, result, source, where, "");
    }

    public void traceProperty(String name, String value, String result, String source, String where, String note) {
        Trc.info(name, " = ", show(name, value), " -> ", show(name, result), " (", source, ") ", note, CLASS, where);
    }

    public void tracePropertyError(String name, String value, String result, String source, String where,
                                   String error) {
        Trc.warn("Property ", name, " = ", show(name, value), " (", source, "): ", error, "; using ",
                 show(name, result), CLASS, where);
    }

    /** Traces every property, masking the ones that HidePropertyValues in p names too. */
    public void traceProperties(SourcedProperties p) {
        String h = (String) p.get("com.ibm.CORBA.HidePropertyValues");
        // A comma-separated list, e.g. "a,b" hides both a and b; the names are added before the
        // loop so they are masked in this same trace.
        if (h != null)
            hidden.addAll(Arrays.asList(h.split(",")));
        for (String name : p.stringPropertyNames())
            Trc.info(name, " = ", show(name, (String) p.get(name)), " (", p.getSource(name), ")", CLASS,
                     "traceProperties");
    }

    public static void setSourcedProperty(Properties p, String name, String value, String source) {
        p.put(name, value);
        // The source is recorded only when p is SourcedProperties; plain Properties keep just the
        // value.
        if (p instanceof SourcedProperties)
            ((SourcedProperties) p).setSource(name, source);
    }

    public static String getLatestSource(Properties p) {
        // Null when p does not track sources.
        return p instanceof SourcedProperties ? ((SourcedProperties) p).getLatestSource() : null;
    }

    /**
     * Reads int properties. A non-number keeps the default; out of range, keep=false clamps to the
     * nearer bound and keep=true keeps the default; a value that is not a multiple keeps the default.
     */
    public class IntParser {
        public int valueOf(SourcedProperties p, String name, int def, String where) {
            return boundedMultipleValueOf(p, name, Integer.MIN_VALUE, Integer.MAX_VALUE, def, 1, null, where, true);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int def, String where,
                                  boolean keep) {
            return boundedMultipleValueOf(p, name, min, max, def, 1, null, where, keep);
        }

        public int boundedValueOf(SourcedProperties p, String name, int min, int max, int def, String units,
                                  String where, boolean keep) {
            return boundedMultipleValueOf(p, name, min, max, def, 1, units, where, keep);
        }

        /**
         * Checks in order: missing, not a number, out of range, not a multiple; only a value that
         * passes all four is returned as read. multiple must not be 0, as v % 0 throws
         * ArithmeticException.
         */
        public int boundedMultipleValueOf(SourcedProperties p, String name, int min, int max, int def,
                                          int multiple, String units, String where, boolean keep) {
            String val = p.getProperty(name);
            String source = p.getSource(name);
            // Units, when given, are appended to traced numbers, e.g. units "bytes" traces 4096 as
            // "4096 bytes".
            String u = units == null ? "" : " " + units;
            if (val == null) {
                traceProperty(name, def + u, where);
                return def;
            }
            int v;
            try {
                // Surrounding spaces are allowed; a number beyond int range, e.g. "3000000000",
                // also fails here and keeps the default.
                v = Integer.parseInt(val.trim());
            } catch (NumberFormatException e) {
                tracePropertyError(name, val, def + u, source, where, "not a number");
                return def;
            }
            if (v < min || v > max) {
                // With min 0, max 100 and default 10, "250" gives 100 when keep is false and 10
                // when keep is true; a clamped bound skips the multiple check.
                int r = keep ? def : (v < min ? min : max);
                tracePropertyError(name, val, r + u, source, where, "out of range " + min + " to " + max);
                return r;
            }
            // With multiple 8, "12" leaves remainder 4, so the default is used.
            if (v % multiple != 0) {
                tracePropertyError(name, val, def + u, source, where, "not a multiple of " + multiple);
                return def;
            }
            traceProperty(name, val, v + u, source, where);
            return v;
        }
    }
}
