/*
 * Sends a dynamic invocation through the target's ObjectImpl stream calls. send gets an output
 * stream from _request, copies the arguments into it, calls _invoke, and reads the result and out
 * arguments from the reply. User and system exceptions are stored in the Environment instead of
 * being thrown, and a RemarshalException sends the whole request again. While a send runs, SENDING
 * holds this request so client interceptors can reach it, and readReply clears it, so whichever
 * reads the reply first is the only reader. Deferred sends finish on another thread through
 * completeRequest, which sets done under the monitor that poll_response and get_response use.
 */
package com.ibm.rmi.corba;

import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

/** A DII request, sent through the target's portable _request/_invoke. Context values are not sent. */
public class RequestImpl extends Request {
    /** The DII request this thread is sending, for the client request info's arguments and result. */
    public static final ThreadLocal<RequestImpl> SENDING = new ThreadLocal<>();
    private final org.omg.CORBA.ORB orb;
    private final org.omg.CORBA.Object target;
    private final String op;
    private final NVList args;
    private final NamedValue result;
    private final ExceptionList exceptions;
    private final ContextList contexts;
    /**
     * Cleared at the start of each send, so an earlier send's exception does not carry over.
     */
    private final Environment env = new EnvironmentImpl();
    private Context ctx;
    /**
     * Guarded by this object's monitor; only completeRequest sets it, and nothing resets it.
     */
    private boolean done;

    /**
     * Null lists and a null result are replaced with new ones from the ORB, because send and
     * readReply use these fields without null checks.
     */
    public RequestImpl(org.omg.CORBA.ORB orb, org.omg.CORBA.Object target, Context ctx, String op, NVList args,
            NamedValue result, ExceptionList exceptions, ContextList contexts) {
        this.orb = orb;
        this.target = target;
        this.ctx = ctx;
        this.op = op;
        this.args = args == null ? orb.create_list(0) : args;
        this.result = result == null ? orb.create_named_value("", null, 0) : result;
        this.exceptions = exceptions == null ? orb.create_exception_list() : exceptions;
        this.contexts = contexts == null ? orb.create_context_list() : contexts;
    }

    // AsynchInvoke runs this for deferred requests
    void completeRequest() {
        try {
            send(true);
        } finally {
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }
    }

    private void send(boolean response) {
        // The target must be an ObjectImpl; any other Object type fails here with a
        // ClassCastException.
        ObjectImpl t = (ObjectImpl) target;
        env.clear();
        // Each pass sends the request once; only a RemarshalException leaves the try without
        // returning, which starts another pass.
        while (true) {
            InputStream in = null;
            try {
                // Set before _request so interceptors running during _request and _invoke find
                // this request.
                SENDING.set(this);
                OutputStream out = t._request(op, response);
                ((NVListImpl) args).copy(ARG_IN.value, null, out);
                in = t._invoke(out);
                // If an interceptor already read the reply, readReply has cleared SENDING, so the
                // check fails and the reply is not read twice; a oneway send reads nothing.
                if (response && SENDING.get() == this) // not read yet for the client interceptors' receive_reply
                    readReply(in);
                return;
            } catch (ApplicationException e) {
                in = e.getInputStream();
                // The exception body is read from the ApplicationException's stream and matched by
                // its id against the declared exceptions.
                env.exception(userException(e.getId(), in));
                return;
            } catch (RemarshalException e) {
            } catch (SystemException e) {
                env.exception(e);
                return;
            } finally {
                // Runs on every exit, retries included, so SENDING is cleared after each pass and
                // each reply stream, or null, is released.
                SENDING.remove();
                t._releaseReply(in);
            }
        }
    }

    /** Reads the reply's result and out arguments, once. */
    public void readReply(InputStream in) {
        // Clearing SENDING tells send that the reply has been consumed.
        SENDING.remove();
        Any r = result.value();
        if (r.type().kind().value() > TCKind._tk_void) // not tk_null nor tk_void
            r.read_value(in, r.type());
        ((NVListImpl) args).copy(ARG_OUT.value, in, null);
    }

    /**
     * Reads the body of the first declared exception whose TypeCode id equals id into an Any
     * wrapped in UnknownUserException; a failure while reading is returned as the exception to
     * report, and an id matching none gives UNKNOWN.
     */
    private Exception userException(String id, InputStream in) {
        try {
            for (int i = 0; i < exceptions.count(); i++) {
                TypeCode tc = exceptions.item(i);
                if (id.equals(tc.id())) {
                    Any a = orb.create_any();
                    a.read_value(in, tc);
                    return new UnknownUserException(a);
                }
            }
        } catch (Exception e) { // MARSHAL, BadKind
            return e;
        }
        // OMG minor 1: unlisted user exception received by client
        return new UNKNOWN(id, 0x4f4d0001, CompletionStatus.COMPLETED_YES);
    }

    public org.omg.CORBA.Object target() {
        return target;
    }

    public String operation() {
        return op;
    }

    public NVList arguments() {
        return args;
    }

    public NamedValue result() {
        return result;
    }

    public Environment env() {
        return env;
    }

    public ExceptionList exceptions() {
        return exceptions;
    }

    public ContextList contexts() {
        return contexts;
    }

    public Context ctx() {
        return ctx;
    }

    public void ctx(Context c) {
        ctx = c;
    }

    public Any add_in_arg() {
        // Each add method appends an item with its flag and returns the item's Any for the caller
        // to fill; send and readReply pass these flags to NVListImpl.copy.
        return args.add(ARG_IN.value).value();
    }

    public Any add_named_in_arg(String name) {
        return args.add_item(name, ARG_IN.value).value();
    }

    public Any add_inout_arg() {
        return args.add(ARG_INOUT.value).value();
    }

    public Any add_named_inout_arg(String name) {
        return args.add_item(name, ARG_INOUT.value).value();
    }

    public Any add_out_arg() {
        return args.add(ARG_OUT.value).value();
    }

    public Any add_named_out_arg(String name) {
        return args.add_item(name, ARG_OUT.value).value();
    }

    public void set_return_type(TypeCode tc) {
        // readReply reads a result only when the kind set here is above tk_void.
        result.value().type(tc);
    }

    public Any return_value() {
        return result.value();
    }

    public void invoke() {
        // User and system exceptions end up in env() rather than being thrown.
        send(true);
    }

    public void send_oneway() {
        // Passing false asks _request for no response, so no reply is read.
        send(false);
    }

    public void send_deferred() {
        new Thread(new AsynchInvoke(null, this, false)).start();
    }

    public synchronized boolean poll_response() {
        return done;
    }

    public synchronized void get_response() throws WrongTransaction {
        // Loops so that a wakeup or an interrupt before done is set goes back to waiting.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }
}
