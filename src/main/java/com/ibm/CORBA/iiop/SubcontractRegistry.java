/*
 * Registers default server subcontracts and finds one by id or key.
 */
package com.ibm.CORBA.iiop;

public interface SubcontractRegistry {
    void registerDefaultSubcontracts();

    ServerSubcontract getServerSubcontract(int id);

    ServerSubcontract getServerSubcontract(ObjectKey key);
}
