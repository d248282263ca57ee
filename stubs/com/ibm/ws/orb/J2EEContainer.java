/*
 * Stand-in for an application server's J2EE container plugin.
 */
package com.ibm.ws.orb;

import com.ibm.CORBA.iiop.J2EEContainerPlugin;

import java.util.Arrays;

import org.omg.CORBA.NO_PERMISSION;

public class J2EEContainer implements J2EEContainerPlugin {
    public void checkRegister_value_factory(String id) {
        check(id);
    }

    public void checkUnregister_value_factory(String id) {
        check(id);
    }

    private void check(String id) {
        String ids = System.getProperty("com.ibm.ws.orb.protectedValueFactories", "");
        if (Arrays.asList(ids.split(",")).contains(id))
            throw new NO_PERMISSION("The container protects the value factory " + id);
    }
}
