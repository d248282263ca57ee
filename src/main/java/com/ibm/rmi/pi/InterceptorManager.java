package com.ibm.rmi.pi;

import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.corba.ORB;
import com.ibm.rmi.corba.ORBInitInfoImpl;

import java.util.ArrayList;
import java.util.List;

import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.IORInterceptor;
import org.omg.PortableInterceptor.Interceptor;
import org.omg.PortableInterceptor.ORBInitInfoPackage.DuplicateName;
import org.omg.PortableInterceptor.ORBInitializer;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * Runs the ORB initializers and holds the interceptors and PICurrent slots they register.
 */
public class InterceptorManager implements com.ibm.CORBA.iiop.InterceptorManager {
    private static final String CLASS = InterceptorManager.class.getName();
    private final ORB orb;
    final List<ClientRequestInterceptor> clientInterceptors = new ArrayList<ClientRequestInterceptor>();
    final List<ServerRequestInterceptor> serverInterceptors = new ArrayList<ServerRequestInterceptor>();
    final List<IORInterceptor> iorInterceptors = new ArrayList<IORInterceptor>();
    private int slots;
    private CurrentImpl current;

    public InterceptorManager(ORB orb) {
        this.orb = orb;
    }

    /** Loads each named ORBInitializer and runs its pre_init; returns what runPostInit needs. */
    public Object[] runPreInit(List names) {
        ORBInitInfoImpl info = new ORBInitInfoImpl(orb, this);
        List<ORBInitializer> inits = new ArrayList<ORBInitializer>();
        for (Object name : names) {
            try {
                Class c = Class.forName((String) name, true, Thread.currentThread().getContextClassLoader());
                inits.add((ORBInitializer) c.getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                Trc.ffdc("ORBInitializer ", name, " could not be loaded: ", e, CLASS, "runPreInit");
            }
        }
        for (ORBInitializer init : inits)
            init.pre_init(info);
        return new Object[] {inits, info};
    }

    public void runPostInit(Object[] preInit) {
        for (Object init : (List) preInit[0])
            ((ORBInitializer) init).post_init((ORBInitInfoImpl) preInit[1]);
    }

    public void initComplete(CurrentImpl current) {
        this.current = current;
    }

    public synchronized int allocateSlotId() {
        return slots++;
    }

    public synchronized int getSlotCount() {
        return slots;
    }

    /** Adds an interceptor; DuplicateName for a second one with the same non-empty name. */
    public <T extends Interceptor> void add(List<T> list, T interceptor) throws DuplicateName {
        String name = interceptor.name();
        if (name.length() > 0)
            for (T i : list)
                if (name.equals(i.name()))
                    throw new DuplicateName(name);
        list.add(interceptor);
    }

    public void addClientRequestInterceptor(ClientRequestInterceptor i) throws DuplicateName {
        add(clientInterceptors, i);
    }

    public void addServerRequestInterceptor(ServerRequestInterceptor i) throws DuplicateName {
        add(serverInterceptors, i);
    }

    public void addIORInterceptor(IORInterceptor i) throws DuplicateName {
        add(iorInterceptors, i);
    }
}
