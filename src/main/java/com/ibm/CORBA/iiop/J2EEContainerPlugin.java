package com.ibm.CORBA.iiop;

/** A J2EE container's veto on value factory registration; each check may throw NO_PERMISSION. */
public interface J2EEContainerPlugin extends Plugin {
    void checkRegister_value_factory(String id);

    void checkUnregister_value_factory(String id);
}
