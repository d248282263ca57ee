package com.ibm.rmi.corba;

import java.util.concurrent.ConcurrentHashMap;

/** Objects published under a plain name, so that corbaloc:iiop:host:port/name reaches them. */
public class INSRegistry {
    private final ConcurrentHashMap<String, org.omg.CORBA.Object> services = new ConcurrentHashMap<>();

    public INSRegistry(com.ibm.rmi.iiop.ORB orb) {}

    public void registerService(String name, org.omg.CORBA.Object obj) { services.put(name, obj); }

    public org.omg.CORBA.Object getService(String name) { return services.get(name); }
}
