/*
 * Holds the state of one intercepted request for the interceptors, and also serves as the IORInfo
 * while a POA's components are gathered. Before any checked accessor runs, point must hold the
 * current interception point from 0 to 9. Each accessor then tests that point against its mask
 * through validAt. Service contexts are kept as lists of id and data pairs, and add keeps at most
 * one entry per id. Slots can be read at any point but written only at server points.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.Profile;
import com.ibm.rmi.corba.ClientDelegate;
import com.ibm.rmi.corba.ORB;

import java.util.*;

import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.CORBA.portable.*;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.*;
import org.omg.PortableInterceptor.*;

/** Request info of both sides (mask bit n: valid at point n, client 0-4, server 5-9), and the IORInfo of a new POA. */
public class RequestInfoImpl extends LocalObject implements ClientRequestInfo, ServerRequestInfo, IORInfo {
    /**
     * Minor code for the BAD_PARAM that get_effective_components throws when the profile has no
     * component with the asked tag.
     */
    private static final int NO_COMPONENT_OF_TAG = OMGVMCID.value | 28;
    private final ORB orb;
    /**
     * point selects the bit tested by validAt, so it must be 0 to 9 whenever a checked accessor is
     * called.
     */
    int point, ran, id;
    String op, excId;
    boolean response;
    short status;
    Exception exc;
    Object fwd;
    /**
     * slots must be set before get_slot or set_slot is used, because its length is the bound on
     * valid slot ids.
     */
    Any[] slots, saved;
    List<com.ibm.rmi.ServiceContext> requestContexts = new ArrayList<>(), replyContexts = new ArrayList<>();
    ClientDelegate d;
    Profile p;
    byte[] objectId;
    java.lang.Object servant;
    Policy[] policies;
    com.ibm.rmi.poa.POAImpl adapter;
    com.ibm.rmi.corba.RequestImpl request; // a DII request, or null
    /**
     * Components added by IOR interceptors, each stored as a pair of tag and data.
     */
    final List<com.ibm.rmi.ServiceContext> components = new ArrayList<>();

    RequestInfoImpl(ORB orb) {
        this.orb = orb;
    }

    /**
     * excId is the application exception's id, or "" with no exception, or else a name built from
     * the class; BAD_PARAM, for example, gives "IDL:omg.org/CORBA/BAD_PARAM:1.0".
     */
    void set(short status, Exception e, Object fwd) {
        this.status = status;
        exc = e;
        this.fwd = fwd;
        excId = e instanceof ApplicationException ? ((ApplicationException) e).getId()
            : e == null ? "" : "IDL:omg.org/CORBA/" + e.getClass().getSimpleName() + ":1.0";
    }

    /**
     * Example: with point 1 and mask 0xC5, 0xC5 & 2 is 0, so the call fails with BAD_INV_ORDER
     * minor 14.
     */
    private void validAt(int mask) {
        if ((mask & 1 << point) == 0)
            throw new BAD_INV_ORDER(14, CompletionStatus.COMPLETED_NO);
    }

    private static <T> T unsupported() {
        throw new NO_IMPLEMENT();
    }

    /**
     * The point is checked first, so a call at a wrong point gets BAD_INV_ORDER instead of
     * NO_RESOURCES.
     */
    private <T> T unavailable(int mask) {
        validAt(mask);
        throw new NO_RESOURCES(1, CompletionStatus.COMPLETED_NO);
    }

    public int request_id() { return id; }
    public String operation() { return op; }
    public boolean response_expected() { return response; }

    public Parameter[] arguments() {
        // 0xC5 covers client points 0 and 2 and server points 6 and 7; only a DII request has an
        // argument list here.
        validAt(0xC5);
        return request == null ? unavailable(0xC5) : ((com.ibm.rmi.corba.NVListImpl) request.arguments()).parameters();
    }

    /**
     * 0x3DD covers every point except 1 and 5; at those points these always end in NO_RESOURCES.
     */
    public TypeCode[] exceptions() { return unavailable(0x3DD); }
    public String[] contexts() { return unavailable(0x3DD); }
    public String[] operation_context() { return unavailable(0xC5); }
    /**
     * Only at points 2 and 7, and only when the request is a DII one.
     */
    public Any result() { validAt(0x84); return request == null ? unavailable(0x84) : request.return_value(); }
    /**
     * Valid at every point except 1, and always answers 1.
     */
    public short sync_scope() { validAt(0x3FD); return 1; }
    /**
     * Points 2, 3, 4, 7, 8 and 9; forward_reference is limited to points 4 and 9.
     */
    public short reply_status() { validAt(0x39C); return status; }
    public Object forward_reference() { validAt(0x210); return fwd; }
    /**
     * The client points 0 to 4: target is rebuilt from the delegate's marshal() IOR and
     * effective_target from its target().
     */
    public Object target() { validAt(0x1F); return ClientDelegate.object(orb, d.marshal()); }
    public Object effective_target() { validAt(0x1F); return ClientDelegate.object(orb, d.target()); }
    /**
     * The profile bytes are wrapped with tag 0, the IIOP profile tag.
     */
    public TaggedProfile effective_profile() { validAt(0x1F); return new TaggedProfile(0, p.toBytes(orb)); }
    /**
     * received_exception_id and received_exception are valid only at point 3, and
     * sending_exception only at point 8.
     */
    public String received_exception_id() { validAt(8); return excId; }
    public Any received_exception() { return exception(8); }
    public Any sending_exception() { return exception(0x100); }
    /**
     * Server points 6 to 9; with no adapter set, the adapter id is an empty array.
     */
    public byte[] object_id() { validAt(0x3C0); return objectId; }
    public byte[] adapter_id() { validAt(0x3C0); return adapter == null ? new byte[0] : adapter.id(); }
    /**
     * Both go through ids(), so they are valid only at point 6.
     */
    public String target_most_derived_interface() { return ids()[0]; }
    public boolean target_is_a(String t) { return Arrays.asList(ids()).contains(t); }
    /**
     * Request contexts can be read at every point except 1 but added only at point 0; reply
     * contexts are read at 2, 3, 4, 7, 8 and 9 and added at 5 to 9.
     */
    public ServiceContext get_request_service_context(int i) { return get(0x3FD, requestContexts, i); }
    public ServiceContext get_reply_service_context(int i) { return get(0x39C, replyContexts, i); }
    public void add_request_service_context(ServiceContext c, boolean r) { add(1, requestContexts, c, r); }
    public void add_reply_service_context(ServiceContext c, boolean r) { add(0x3E0, replyContexts, c, r); }

    public Any get_slot(int i) throws InvalidSlot {
        // No point check here, and an id outside the slots array throws InvalidSlot.
        if (i < 0 || i >= slots.length)
            throw new InvalidSlot();
        // A slot that was never set reads as a fresh empty Any.
        return slots[i] == null ? orb.create_any() : slots[i];
    }

    public void set_slot(int i, Any a) throws InvalidSlot {
        validAt(0x3E0);
        // Used only for its range check, so an invalid id throws before anything is stored.
        get_slot(i);
        slots[i] = a;
    }

    private ServiceContext get(int mask, List<com.ibm.rmi.ServiceContext> l, int i) {
        validAt(mask);
        // Linear search that hands back a new standard ServiceContext; an unknown id throws
        // BAD_PARAM minor 26.
        for (com.ibm.rmi.ServiceContext c : l)
            if (c.getId() == i)
                return new ServiceContext(i, c.getData());
        throw new BAD_PARAM(26, CompletionStatus.COMPLETED_NO);
    }

    private void add(int mask, List<com.ibm.rmi.ServiceContext> l, ServiceContext c, boolean replace) {
        validAt(mask);
        // An existing id without replace throws BAD_INV_ORDER minor 15; with replace, the old
        // entry is removed and the new one appended.
        for (com.ibm.rmi.ServiceContext x : l)
            if (x.getId() == c.context_id && !replace)
                throw new BAD_INV_ORDER(15, CompletionStatus.COMPLETED_NO);
        l.removeIf(x -> x.getId() == c.context_id);
        l.add(new com.ibm.rmi.ServiceContext(c.context_id, c.context_data));
    }

    /** An Any of an exception TypeCode: the id, then a system exception's minor and completion as ulongs. */
    private Any exception(int mask) {
        validAt(mask);
        if (excId == null) // a user exception the ORB does not know
            throw new UNKNOWN(OMGVMCID.value | 1, CompletionStatus.COMPLETED_NO);
        OutputStream o = orb.create_output_stream();
        o.write_string(excId);
        StructMember[] m = {};
        // Example: BAD_PARAM with minor 26 and COMPLETED_NO writes its id, then 26, then 1, and
        // the TypeCode's two ulong members read these back.
        if (exc instanceof SystemException) {
            o.write_ulong(((SystemException) exc).minor);
            o.write_ulong(((SystemException) exc).completed.value());
            TypeCode u = orb.get_primitive_tc(TCKind.tk_ulong);
            m = new StructMember[] {new StructMember("minor", u, null), new StructMember("completed", u, null)};
        }
        Any a = orb.create_any();
        a.read_value(o.create_input_stream(), orb.create_exception_tc(excId, "", m));
        return a;
    }

    private String[] ids() {
        // Valid only at point 6. A servant that is not an ObjectImpl must be a PortableServer
        // Servant.
        validAt(0x40);
        return servant instanceof ObjectImpl ? ((ObjectImpl) servant)._ids()
            : ((org.omg.PortableServer.Servant) servant)._all_interfaces(null, objectId);
    }

    public Policy get_effective_policy(int type) {
        // No point check; an absent type throws INV_POLICY minor 2.
        for (Policy p : policies)
            if (p.policy_type() == type)
                return p;
        throw new INV_POLICY(2, CompletionStatus.COMPLETED_NO);
    }

    public void add_ior_component(TaggedComponent c) { components.add(new com.ibm.rmi.ServiceContext(c.tag, c.component_data)); }

    /**
     * The profile id is ignored, so the component goes into the same list as add_ior_component.
     */
    public void add_ior_component_to_profile(TaggedComponent c, int profile) { add_ior_component(c); }

    public TaggedComponent get_effective_component(int tag) { return get_effective_components(tag)[0]; }

    public TaggedComponent[] get_effective_components(int tag) {
        validAt(0x1F);
        // Searches the current profile, at client points only; when several components share the
        // tag, the first is returned.
        TaggedComponent[] found = p.components.stream().filter(c -> c.getId() == tag)
            .map(c -> new TaggedComponent(tag, c.getData())).toArray(TaggedComponent[]::new);
        if (found.length == 0)
            throw new BAD_PARAM(NO_COMPONENT_OF_TAG, CompletionStatus.COMPLETED_NO);
        return found;
    }

    public Policy get_request_policy(int t) { return unsupported(); }
    /**
     * Both require the ORB to be a com.ibm.rmi.iiop.ORB.
     */
    public String server_id() { return String.valueOf(((com.ibm.rmi.iiop.ORB) orb).getServerId()); }
    public String orb_id() { return ((com.ibm.rmi.iiop.ORB) orb).getORBId(); }

    public Policy get_server_policy(int type) {
        validAt(0x3C0);
        // policies is replaced on each call, empty when there is no adapter, and
        // get_effective_policy then searches it.
        policies = adapter == null ? new Policy[0] : adapter.policies;
        return get_effective_policy(type);
    }

    public String[] adapter_name() {
        validAt(0x3C0);
        LinkedList<String> names = new LinkedList<>();
        // addFirst puts the root first: RootPOA, then a, then b gives ["RootPOA", "a", "b"].
        for (org.omg.PortableServer.POA poa = adapter; poa != null; poa = poa.the_parent())
            names.addFirst(poa.the_name());
        return names.toArray(new String[0]);
    }

    public int manager_id() { return unsupported(); }
    public short state() { return unsupported(); }
    public ObjectReferenceTemplate adapter_template() { return unsupported(); }
    public ObjectReferenceFactory current_factory() { return unsupported(); }
    public void current_factory(ObjectReferenceFactory f) { unsupported(); }
}
