package com.ibm.rmi.corba;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * Initial references: this ORB's own, those named by -ORBInitRef and -ORBDefaultInitRef, the
 * services URL, then the bootstrap server at BootstrapHost:BootstrapPort.
 */
public class InitialReferenceClient {
    private static final String INIT_REF = "org.omg.CORBA.ORBInitRef.";
    private final ORB orb;
    private final Map<String, org.omg.CORBA.Object> local = new LinkedHashMap<String, org.omg.CORBA.Object>();
    private final Map<String, String> initRefs = new LinkedHashMap<String, String>();
    private String defaultInitRef;
    private URL servicesURL;

    public InitialReferenceClient(ORB orb) {
        this.orb = orb;
    }

    /** Takes -ORBInitRef id=url and -ORBDefaultInitRef url from the arguments. */
    public void setDefaultRefs(String[] args) {
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if ("-ORBInitRef".equals(args[i]))
                addInitRef(args[++i]);
            else if ("-ORBDefaultInitRef".equals(args[i]))
                defaultInitRef = args[++i];
        }
    }

    private void addInitRef(String idUrl) {
        int eq = idUrl.indexOf('=');
        if (eq <= 0)
            throw new BAD_PARAM("Bad ORBInitRef " + idUrl, 1330446343, CompletionStatus.COMPLETED_NO);
        initRefs.put(idUrl.substring(0, eq), idUrl.substring(eq + 1));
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

    public URL getServicesURL() {
        return servicesURL;
    }

    public void setServicesURL(URL url) {
        servicesURL = url;
    }

    public synchronized void register_initial_reference(String id, org.omg.CORBA.Object obj) throws InvalidName {
        if (id == null || id.length() == 0 || local.containsKey(id))
            throw new InvalidName(id);
        if (obj == null)
            throw new BAD_PARAM("null object for " + id, 1330446360, CompletionStatus.COMPLETED_NO);
        local.put(id, obj);
        orb.publishINSService(id, obj);
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName {
        synchronized (this) {
            org.omg.CORBA.Object obj = local.get(id);
            if (obj != null)
                return obj;
        }
        String url = initRefs.get(id);
        if (url == null && defaultInitRef != null)
            url = defaultInitRef + (defaultInitRef.startsWith("corbaname") ? "#" : "/") + id;
        if (url != null)
            return orb.string_to_object(url);
        return resolve_initial_references_remote(id, null);
    }

    public synchronized String[] list_initial_services() {
        return local.keySet().toArray(new String[0]);
    }

    /** STUB until the references issue: asks the services URL, then the bootstrap server. */
    public org.omg.CORBA.Object resolve_initial_references_remote(String id, String[] arguments)
        throws InvalidName {
        throw new InvalidName(id);
    }

    public String[] list_initial_services_remote(String[] arguments) {
        return new String[0];
    }
}
