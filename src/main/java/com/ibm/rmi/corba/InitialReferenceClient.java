/*
 * Answers resolve_initial_references and list_initial_services from several sources in a fixed
 * order: objects registered in this ORB, ids from -ORBInitRef or properties, a URL built from the
 * default reference, the services URL's properties file, then the bootstrap server's INIT object.
 * Argument values win over property values in either call order, because the argument pass
 * overwrites and the property pass only fills gaps.
 */
package com.ibm.rmi.corba;

import java.net.URL;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.*;

/** Initial references: this ORB's own, -ORBInitRef, -ORBDefaultInitRef, the services URL, then the bootstrap server. */
public class InitialReferenceClient {
    private static final String INIT_REF = "org.omg.CORBA.ORBInitRef.";
    private final ORB orb;
    final Map<String, Object> local = new ConcurrentHashMap<>();
    private final Map<String, String> initRefs = new LinkedHashMap<>();
    private String defaultInitRef;
    private URL servicesURL;

    public InitialReferenceClient(ORB orb) { this.orb = orb; }

    /** Takes -ORBInitRef id=url and -ORBDefaultInitRef url from the arguments. */
    public void setDefaultRefs(String[] args) {
        // i + 1 < length guarantees args[++i] exists; a flag at the very end is ignored.
        for (int i = 0; args != null && i + 1 < args.length; i++)
            if ("-ORBInitRef".equals(args[i])) {
                String s = args[++i];
                int eq = s.indexOf('=');
                // Rejects a missing '=' and an empty id; "NameService=corbaloc::h/NameService"
                // files id NameService.
                if (eq <= 0)
                    throw Corbaloc.bad(s);
                initRefs.put(s.substring(0, eq), s.substring(eq + 1));
            } else if ("-ORBDefaultInitRef".equals(args[i]))
                defaultInitRef = args[++i];
    }

    /** Takes org.omg.CORBA.ORBInitRef.<id> and org.omg.CORBA.ORBDefaultInitRef from the properties. */
    public void setDefaultRefsFromProperties(Properties props) {
        if (props == null)
            return;
        for (String name : props.stringPropertyNames())
            if (name.startsWith(INIT_REF))
                initRefs.putIfAbsent(name.substring(INIT_REF.length()), props.getProperty(name));
        if (defaultInitRef == null)
            defaultInitRef = props.getProperty("org.omg.CORBA.ORBDefaultInitRef");
    }

    public URL getServicesURL() { return servicesURL; }

    public void setServicesURL(URL url) { servicesURL = url; }

    public void register_initial_reference(String id, Object obj) throws InvalidName {
        if (obj == null)
            throw new BAD_PARAM("null object for " + id, 1330446360, CompletionStatus.COMPLETED_NO);
        // The first registration of an id stays; a second one, or an empty or null id, throws
        // InvalidName.
        if (id == null || id.length() == 0 || local.putIfAbsent(id, obj) != null)
            throw new InvalidName(id);
        orb.publishINSService(id, obj);
    }

    public Object resolve_initial_references(String id) throws InvalidName {
        if (id.equals("POACurrent")) // registered with the root POA
            orb.resolve_initial_references("RootPOA");
        String url = initRefs.get(id);
        // Example: default corbaloc::h:2809 and id NameService give corbaloc::h:2809/NameService;
        // a corbaname default uses '#' instead.
        if (url == null && defaultInitRef != null)
            url = defaultInitRef + (defaultInitRef.startsWith("corbaname") ? "#" : "/") + id;
        // Local objects win over URLs; with neither, the id is asked remotely.
        return local.containsKey(id) ? local.get(id) : url != null ? orb.string_to_object(url) : resolve_initial_references_remote(id, null);
    }

    public String[] list_initial_services() {
        Set<String> s = new TreeSet<>(local.keySet());
        // Sorted without duplicates, always including RootPOA and POACurrent.
        s.addAll(List.of("RootPOA", "POACurrent"));
        s.addAll(initRefs.keySet());
        s.addAll(Arrays.asList(list_initial_services_remote(null)));
        return s.toArray(new String[0]);
    }

    /** The services URL's id=reference lines. */
    private Properties services() {
        Properties p = new Properties();
        // The file is read again on every call; any failure, including no URL being set, leaves
        // the properties empty.
        try (java.io.InputStream in = servicesURL.openStream()) {
            p.load(in);
        } catch (Exception e) {
            // no services URL
        }
        return p;
    }

    private InputStream bootstrap(String op, String arg) {
        String h = orb.getBootstrapHost();
        // A host containing ':' is an IPv6 literal and gets brackets, so ::1 becomes [::1].
        Object b = orb.string_to_object("corbaloc:iiop:1.2@" + (h.indexOf(':') < 0 ? h : "[" + h + "]") + ":" + orb.getBootstrapPort() + "/INIT");
        return ((ClientDelegate) ((ObjectImpl) b)._get_delegate()).call(op, arg);
    }

    /** Asks the services URL, then the bootstrap server at BootstrapHost:BootstrapPort. */
    public Object resolve_initial_references_remote(String id, String[] arguments) throws InvalidName {
        String s = services().getProperty(id);
        try {
            // A services entry ends the search, so if it fails the bootstrap server is not asked;
            // a SystemException or a null reply becomes InvalidName.
            Object o = s != null ? orb.string_to_object(s) : bootstrap("get", id).read_Object();
            if (o != null)
                return o;
        } catch (SystemException e) {
            // nobody has it
        }
        throw new InvalidName(id);
    }

    public String[] list_initial_services_remote(String[] arguments) {
        Set<String> s = new HashSet<>(services().stringPropertyNames());
        try {
            s.addAll(Arrays.asList(StringSeqHelper.read(bootstrap("list", null))));
        } catch (SystemException e) {
            // no bootstrap server
        }
        return s.toArray(new String[0]);
    }
}
