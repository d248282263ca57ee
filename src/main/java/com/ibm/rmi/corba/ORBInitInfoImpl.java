/*
 * Gives ORB initializers their view of the ORB while it starts: its arguments and id, the codec
 * factory, initial references, and registration of request and IOR interceptors, slot ids and
 * policy factories. Interceptors and slots go to the InterceptorManager, everything else to the
 * ORB, and the ORB's InvalidName is rethrown as the ORBInitInfo InvalidName for the same id.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.pi.InterceptorManager;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.ORBInitInfo;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.PolicyFactory;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

public class ORBInitInfoImpl extends LocalObject implements ORBInitInfo {
    private final ORB orb;
    private final InterceptorManager manager;

    public ORBInitInfoImpl(ORB orb, InterceptorManager manager) {
        this.orb = orb;
        this.manager = manager;
    }

    public String[] arguments() {
        return orb.getArguments();
    }

    public String orb_id() {
        return orb.getORBId();
    }

    public CodecFactory codec_factory() {
        try {
            // The CodecFactory is expected among the ORB's initial references, and its absence is
            // reported as INTERNAL.
            return (CodecFactory) orb.resolve_initial_references("CodecFactory");
        } catch (InvalidName e) {
            throw new org.omg.CORBA.INTERNAL(e.toString());
        }
    }

    public void register_initial_reference(String id, org.omg.CORBA.Object obj)
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName {
        try {
            // Only the ORB's InvalidName is translated; other exceptions pass through unchanged.
            orb.register_initial_reference(id, obj);
        } catch (InvalidName e) {
            throw new org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName(id);
        }
    }

    public org.omg.CORBA.Object resolve_initial_references(String id)
        throws org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName {
        try {
            return orb.resolve_initial_references(id);
        } catch (InvalidName e) {
            throw new org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName(id);
        }
    }

    public void add_client_request_interceptor(ClientRequestInterceptor i) throws DuplicateName {
        // Each add names the manager's list for its kind of interceptor; DuplicateName comes from
        // manager.add.
        manager.add(manager.clientInterceptors, i);
    }

    public void add_server_request_interceptor(ServerRequestInterceptor i) throws DuplicateName {
        manager.add(manager.serverInterceptors, i);
    }

    public void add_ior_interceptor(IORInterceptor i) throws DuplicateName {
        manager.add(manager.iorInterceptors, i);
    }

    public int allocate_slot_id() {
        return manager.allocateSlotId();
    }

    public void register_policy_factory(int type, PolicyFactory factory) {
        orb.register_policy_factory(type, factory);
    }
}
