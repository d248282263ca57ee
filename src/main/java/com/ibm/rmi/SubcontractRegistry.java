package com.ibm.rmi;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.corba.INSRegistry;
import java.util.concurrent.ConcurrentHashMap;

/** The server subcontracts by id: 0 connect, 1 register, 2 the POA. */
public class SubcontractRegistry implements com.ibm.CORBA.iiop.SubcontractRegistry {
    private final com.ibm.CORBA.iiop.ORB orb;
    private final ConcurrentHashMap<Integer, ServerSubcontract> subcontracts = new ConcurrentHashMap<>();
    private INSRegistry insRegistry;

    public SubcontractRegistry(com.ibm.CORBA.iiop.ORB orb) { this.orb = orb; }

    /** Registers a server subcontract; SubcontractInit plugins call this before the defaults. */
    public void registerServerSubcontract(int id, ServerSubcontract sc) { subcontracts.put(id, sc); }

    public void registerDefaultSubcontracts() {
        subcontracts.putIfAbsent(0, new ServerDelegate(orb, 0));
        subcontracts.putIfAbsent(1, new ServerDelegate(orb, 1));
    }

    public ServerSubcontract getServerSubcontract(int id) { return subcontracts.get(id); }

    /** Keys this ORB did not make (names such as "INIT") go to subcontract 0. */
    public ServerSubcontract getServerSubcontract(ObjectKey key) {
        return subcontracts.get(Math.max(0, key.getSubcontractId()));
    }

    public void setINSRegistry(INSRegistry registry) { insRegistry = registry; }

    public INSRegistry getINSRegistry() { return insRegistry; }
}
