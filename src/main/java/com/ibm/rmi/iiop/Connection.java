/*
 * Runs GIOP over one socket. A reader, on its own thread or from the reader pool, loops in run,
 * joining fragments and passing each whole message to handle. A reply completes the future that
 * request stored in pending under its request id, and await blocks on that future. Requests and
 * locate requests go to the TransportManager, while serve dispatches them and sends replies built
 * by reply. request and handle write and read the header layouts of GIOP 1.0 to 1.2. The
 * connection contexts carry code sets, the partner's version and a code base, and charCS and
 * wcharCS, shared by both directions, change when a code set context arrives.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.IOR;
import com.ibm.rmi.ServiceContext;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.ForwardRequest;

/** One GIOP connection: messages in and out, fragments, connection contexts, and the server side of requests. */
public class Connection implements PartnerVersion, Runnable {
    private static final CompletionStatus NO = CompletionStatus.COMPLETED_NO, MAYBE = CompletionStatus.COMPLETED_MAYBE;
    // GIOP header indexes, flag bits and the Fragment message type
    private static final int MINOR = 5, FLAGS = 6, TYPE = 7, LITTLE_ENDIAN = 1, MORE_FRAGMENTS = 2, FRAGMENT = 7;
    private final ORB orb;
    private final TransportManager tm;
    private final Socket socket;
    private final boolean server;
    /**
     * Request id mapped to the future that the reader completes with the reply, or that close
     * fails.
     */
    final Map<Integer, CompletableFuture<Msg>> pending = new ConcurrentHashMap<>();
    /**
     * Request id mapped to a message, header included, whose fragments are still arriving.
     */
    private final Map<Integer, byte[]> frags = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    public int charCS = CodeSetComponentInfo.ISO1, wcharCS = CodeSetComponentInfo.UTF16;
    private int major, minor;
    private short extended;
    /**
     * One flag for the connection, set once this side has sent its connection contexts on a
     * request or reply.
     */
    private boolean ctxSent;
    public volatile org.omg.SendingContext.RunTime codeBase;
    volatile boolean closed;
    volatile long lastUse; // System.nanoTime()

    /** A message read; for a request also its ResponseHandler, with the service contexts both ways. */
    public class Msg implements ResponseHandler {
        public int type, minor, id, status;
        /**
         * Read only from Requests; other message types keep true.
         */
        public boolean response = true;
        public ObjectKey key;
        public String op;
        public CDRInputStream in;
        public List<ServiceContext> contexts, replyContexts = new ArrayList<>();

        public org.omg.CORBA.portable.OutputStream createReply() {
            // Status 0 is a normal reply and 1 a user exception, whose header waits for its
            // exception id; see reply.
            return reply(this, 0);
        }

        public org.omg.CORBA.portable.OutputStream createExceptionReply() {
            return reply(this, 1);
        }
    }

    /** A client connection to p, or with p null one the listener accepted. */
    Connection(ORB orb, TransportManager tm, Socket s, Profile p) {
        this.orb = orb;
        this.tm = tm;
        socket = s;
        server = p == null;
        if (p != null) {
            // A client negotiates code sets from the profile; a server keeps the defaults until a
            // code set context arrives.
            int[] cs = orb.getCodeSetComponentInfo().negotiate(p.getCodeSetComponentInfo(), orb.getWCharDefault());
            charCS = cs[0];
            wcharCS = cs[1];
        }
        // The reader starts last, once every field is set.
        if (orb.useCFW())
            new Thread(this).start();
        else
            orb.getReaderPool().startReader(this);
    }

    public int getPartnerMajor() { return major; }

    public int getPartnerMinor() { return minor; }

    public short getPartnerExtended() { return extended; }

    /** Opens a Request, or with op null sends a LocateRequest. */
    public IIOPOutputStream request(IOR ior, Profile p, int minor, String op, boolean response, List<ServiceContext> ctx) {
        IIOPOutputStream o = orb.newOutputStream(this);
        lastUse = System.nanoTime();
        o.response = response;
        o.begin(op == null ? 3 : 0, minor, ids.incrementAndGet());
        // The future is registered before anything is sent, so a fast reply finds it; oneway
        // requests get none.
        if (response)
            pending.put(o.id, new CompletableFuture<>());
        // close has already failed the futures present at that time, so a closed connection
        // refuses the message here.
        if (closed)
            throw new COMM_FAILURE("Closed", 0, NO);
        // GIOP 1.2 requests and every locate request begin with the request id.
        if (op == null || minor == 2)
            o.write_ulong(o.id);
        if (op == null) {
            target(o, ior, p);
            o.send();
            return o;
        }
        if (minor < 2) {
            // Before 1.2 the contexts come first, then the id, the response flag, three reserved
            // octets in 1.1 only (3 * minor is 0 for 1.0), and the object key.
            writeCtx(o, contexts(ctx, true));
            o.write_ulong(o.id);
            o.write_boolean(response);
            o.write_octet_array(new byte[3], 0, 3 * minor);
            OctetSeqHelper.write(o, p.getObjectKeyObject().getBytes());
        } else {
            // As a big-endian ulong this is the response flags octet 3 followed by three zero
            // reserved octets.
            o.write_ulong(response ? 0x03000000 : 0);
            target(o, ior, p);
        }
        o.write_string(op);
        // Before 1.2 an empty principal octet sequence follows the operation; from 1.2 the
        // contexts follow it.
        if (minor < 2)
            o.write_ulong(0);
        else
            writeCtx(o, contexts(ctx, true));
        o.alignBody();
        return o;
    }

    private void target(IIOPOutputStream o, IOR ior, Profile p) {
        // Before 1.2 the target is always the object key and no discriminator is written; from 1.2
        // the ORB's addressing disposition picks the form.
        int disp = o.minor < 2 ? 0 : orb.getAddressingDisposition();
        if (o.minor == 2)
            o.write_short((short) disp);
        // Disposition 1 writes a zero ulong then the profile's bytes; 2 writes the profile's index
        // in the IOR then the whole IOR; 0 writes only the object key.
        if (disp > 0)
            o.write_ulong(disp == 1 ? 0 : ior.profiles.indexOf(p));
        if (disp == 2)
            ior.write(o);
        else
            OctetSeqHelper.write(o, disp == 0 ? p.getObjectKeyObject().getBytes() : p.toBytes(orb));
    }

    private ObjectKey target(CDRInputStream i, int minor) {
        // Mirrors the writer: the discriminator only from 1.2, the ulong for dispositions 1 and 2,
        // and for 2 the key of the indexed profile of the IOR read.
        int disp = minor < 2 ? 0 : i.read_short(), n = disp > 0 ? i.read_ulong() : 0;
        return disp == 0 ? new ObjectKey(OctetSeqHelper.read(i))
            : (disp == 1 ? new Profile(orb, OctetSeqHelper.read(i)) : (Profile) IOR.read(orb, i).profiles.get(n)).getObjectKeyObject();
    }

    /** The connection contexts go on the first message each way, or on all with SendConnectionContexts=always. */
    private List<ServiceContext> contexts(List<ServiceContext> ctx, boolean request) {
        if (ctxSent && !orb.alwaysSendConnectionContexts())
            return ctx;
        ctxSent = true;
        com.ibm.CORBA.iiop.CDROutputStream e = IOR.encap(orb);
        e.write_ulong(charCS);
        e.write_ulong(wcharCS);
        // The code set context goes only on requests, so the client's choice is what the server
        // reads. The partner context always goes, and the code base when supported; a failure
        // building it is logged and leaves it out. All are appended to ctx itself.
        if (request)
            ctx.add(new ServiceContext(1, e.toByteArray()));
        ctx.add((ServiceContext) orb.getPartnerServiceCtx());
        try {
            if (orb.getCbSupported()) {
                ((IOR) orb.getServantIOR(this)).write(e = IOR.encap(orb));
                ctx.add(new ServiceContext(6, e.toByteArray()));
            }
        } catch (RuntimeException x) {
            Trc.ffdc(x, Connection.class.getName(), "contexts");
        }
        return ctx;
    }

    private static void writeCtx(IIOPOutputStream o, List<ServiceContext> ctx) {
        o.write_ulong(ctx.size());
        for (ServiceContext c : ctx) {
            o.write_ulong(c.getId());
            OctetSeqHelper.write(o, c.getData());
        }
    }

    private List<ServiceContext> readCtx(CDRInputStream i) {
        List<ServiceContext> l = new ArrayList<>();
        for (int n = i.read_ulong(); n > 0; n--) {
            ServiceContext c = new ServiceContext(i.read_ulong(), OctetSeqHelper.read(i));
            l.add(c);
            int id = c.getId();
            // Ids 1 and 6 and the ORB's partner-version id carry an encapsulation; other contexts
            // are kept but not read.
            CDRInputStream e = id == 1 || id == 6 || id == 0x49424d12 ? IOR.encap(orb, c.getData()) : null;
            if (id == 1) {
                charCS = e.read_ulong();
                wcharCS = e.read_ulong();
            } else if (id == 6) {
                org.omg.CORBA.Object runTime = orb.IORToObject(IOR.read(orb, e));
                codeBase = new com.sun.org.omg.SendingContext._CodeBaseStub(((org.omg.CORBA.portable.ObjectImpl) runTime)._get_delegate());
            } else if (e != null) {
                // The partner context holds the extended version, then major in the high and minor
                // in the low 16 bits of a ulong: 0x00010002 is 1.2.
                extended = e.read_ushort();
                major = (id = e.read_ulong()) >>> 16;
                minor = id & 0xffff;
            }
        }
        // The code sets, possibly just received, apply to the rest of this message, and the code
        // base becomes the stream's sender.
        i.setCodeSets(charCS, wcharCS);
        i.sender = codeBase;
        return l;
    }

    /** Waits for the reply to o, up to timeout ms (0: no limit). */
    public Msg await(IIOPOutputStream o, int timeout) {
        try {
            // A timeout of 0 becomes Long.MAX_VALUE ms, in effect no limit.
            return pending.get(o.id).get(timeout > 0 ? timeout : Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // A failed future carries close's SystemException, which is rethrown as is; a timeout
            // or interrupt becomes COMM_FAILURE with completion maybe.
            throw (SystemException) e.getCause();
        } catch (Exception e) {
            throw new COMM_FAILURE(e.toString(), 0, MAYBE);
        } finally {
            // Removed in every case, so a late reply finds no future and is dropped.
            pending.remove(o.id);
        }
    }

    public void write(byte[] b, int len) {
        if (orb.interop.commTrace())
            Trc.info("GIOP sent to ", socket, ": ", HexFormat.of().formatHex(b, 0, len), "Connection", "write");
        try {
            // Whole messages are written under the socket's lock, so concurrent senders don't
            // interleave.
            synchronized (socket) {
                socket.getOutputStream().write(b, 0, len);
            }
        } catch (IOException e) {
            COMM_FAILURE x = new COMM_FAILURE(e.toString(), 0, NO);
            // A failed write closes the connection, failing every pending reply, before the
            // exception reaches the caller.
            close(x);
            throw x;
        }
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(socket.getInputStream(), orb.getBufferSize()));
            while (true) {
                byte[] m = new byte[12];
                in.readFully(m);
                // The first four header bytes must be the GIOP magic; anything else ends the
                // connection.
                if (ByteBuffer.wrap(m).getInt() != 0x47494f50)
                    throw new IOException("Not GIOP");
                // The flags byte gives the sender's byte order, which decodes the size at bytes 8
                // to 11 and the request id.
                ByteOrder bo = (m[FLAGS] & LITTLE_ENDIAN) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
                m = Arrays.copyOf(m, 12 + ByteBuffer.wrap(m).order(bo).getInt(8));
                in.readFully(m, 12, m.length - 12);
                if (orb.interop.commTrace())
                    Trc.info("GIOP received from ", socket, ": ", HexFormat.of().formatHex(m), "Connection", "run");
                // From 1.2 the request id follows the header in the message types handled here,
                // fragments included, so it keys the fragment map; before 1.2 every key is -1.
                int requestId = m[MINOR] < 2 || m.length < 16 ? -1 : ByteBuffer.wrap(m).order(bo).getInt(12);
                // A 1.2 Fragment's header includes that id, so 16 bytes are skipped when joining;
                // before 1.2 it is 12.
                int headerLength = m[MINOR] < 2 ? 12 : 16;
                if (m[TYPE] == FRAGMENT) {
                    byte[] p = frags.remove(requestId);
                    // A fragment with no started message, because that message was dropped or
                    // timed out, is ignored.
                    if (p == null)
                        continue;
                    int at = p.length;
                    p = Arrays.copyOf(p, at + m.length - headerLength);
                    System.arraycopy(m, headerLength, p, at, m.length - headerLength);
                    // The latest fragment's flags replace the first's, so a cleared more-fragments
                    // bit completes the message.
                    p[FLAGS] = m[FLAGS];
                    m = p;
                }
                if ((m[FLAGS] & MORE_FRAGMENTS) != 0) {
                    frags.put(requestId, m);
                    // dropped unless continued within FragmentTimeout
                    java.lang.ref.WeakReference<byte[]> started = new java.lang.ref.WeakReference<>(m);
                    if (orb.getFragmentTimeout() > 0)
                        CompletableFuture.delayedExecutor(orb.getFragmentTimeout(), TimeUnit.MILLISECONDS).execute(() -> frags.remove(requestId, started.get()));
                } else
                    handle(m);
            }
        } catch (Exception e) {
            // Any failure, end of stream included, closes the connection; a SystemException from
            // handle, as for CloseConnection, is kept as the reason.
            close(e instanceof SystemException ? (SystemException) e : new COMM_FAILURE(e.toString(), 0, MAYBE));
        }
    }

    private void handle(byte[] b) {
        Msg m = new Msg();
        m.type = b[TYPE];
        m.minor = b[MINOR];
        // CloseConnection and MessageError from the partner end the reader loop by exception;
        // CancelRequest and unknown types are ignored.
        if (m.type == 5 || m.type == 6)
            throw m.type == 5 ? new TRANSIENT("CloseConnection", 0, NO) : new COMM_FAILURE("MessageError", 0, MAYBE);
        if (m.type == 2 || m.type > 7)
            return;
        // The body is read from offset 12 in the sender's byte order.
        CDRInputStream i = m.in = new CDRInputStream(orb, b, 12, 0, b.length, (b[FLAGS] & LITTLE_ENDIAN) != 0);
        i.setGIOPMinor(m.minor);
        i.setCodeSets(charCS, wcharCS);
        // Before 1.2 a Request or Reply starts with its service contexts.
        if (m.type < 2 && m.minor < 2)
            m.contexts = readCtx(i);
        m.id = i.read_ulong();
        if (m.type == 1 || m.type == 4)
            m.status = i.read_ulong();
        else if (m.type == 3)
            m.key = target(i, m.minor);
        else {
            // The response octet is nonzero when a reply is expected; three reserved octets follow
            // in 1.1 and 1.2.
            m.response = i.read_octet() != 0;
            i.pos += m.minor == 0 ? 0 : 3;
            m.key = target(i, m.minor);
            m.op = i.read_string();
            if (m.minor < 2)
                OctetSeqHelper.read(i);
        }
        if (m.type < 2 && m.minor == 2)
            m.contexts = readCtx(i);
        if (m.minor == 2)
            i.pos = Math.min(i.pos + (-(i.pos - i.base) & 7), i.end);
        if (m.type == 1 || m.type == 4) {
            CompletableFuture<Msg> f = pending.get(m.id);
            // A reply nobody waits for, oneway or timed out, is dropped.
            if (f != null)
                f.complete(m);
        } else if (orb.useWorkQueue())
            orb.getThreadPool().dispatch(() -> tm.serve(this, m));
        else
            tm.serve(this, m);
    }

    /** The server side of a Request or LocateRequest: the one place requests are dispatched. */
    void serve(Msg r) {
        IIOPOutputStream o;
        boolean loc = r.type == 3;
        try {
            ServerSubcontract sc = orb.getSubcontractRegistry().getServerSubcontract(r.key);
            if (sc == null)
                throw new OBJECT_NOT_EXIST();
            // a request from this ORB's own client connection is colocated
            o = (IIOPOutputStream) (loc ? sc.dispatch(r.key, null, r.in, r) : orb.getPortableInterceptorManager()
                .dispatch(sc, r, orb.noLocalInterceptors() && tm.getConnections().stream()
                    .anyMatch(k -> k.socket.getLocalSocketAddress().equals(socket.getRemoteSocketAddress()))));
            // A locate for a key with a subcontract is answered with status 1 and an empty body;
            // the dispatch's stream is discarded.
            if (loc)
                o = reply(r, 1);
        } catch (ForwardRequest f) {
            ((IOR) orb.objectToIOR(f.forward_reference)).write(o = reply(r, loc ? 2 : 3));
        } catch (RuntimeException x) {
            // A non-system exception, or the one inside an UnknownException, becomes UNKNOWN with
            // completion maybe.
            Throwable t = x instanceof UnknownException ? ((UnknownException) x).originalEx : x instanceof SystemException ? null : x;
            SystemException e = t == null ? (SystemException) x : new UNKNOWN(t.toString(), 0, MAYBE);
            if (t != null) { // UnknownExceptionInfo: the Java exception, for RMI-IIOP clients
                com.ibm.CORBA.iiop.CDROutputStream u = IOR.encap(orb);
                u.write_value(t);
                r.replyContexts.add(new ServiceContext(9, u.toByteArray()));
            }
            // A locate for a missing object gets status 0 and no body; other failures get status 4
            // or 2 and a system exception body.
            boolean gone = loc && e instanceof OBJECT_NOT_EXIST;
            o = reply(r, gone ? 0 : loc ? 4 : 2);
            if (!gone) {
                // The repository id comes from the class name: org.omg.CORBA.BAD_PARAM becomes
                // IDL:omg.org/CORBA/BAD_PARAM:1.0, which readSystemException maps back.
                o.write_string("IDL:" + e.getClass().getName().replace('.', '/').replaceFirst("^org/omg/", "omg.org/") + ":1.0");
                o.write_ulong(e.minor);
                o.write_ulong(e.completed.value());
            }
        }
        // Oneway requests get no reply.
        if (r.response && o != null)
            o.send();
    }

    IIOPOutputStream reply(Msg r, int status) {
        IIOPOutputStream o = orb.newOutputStream(this);
        o.begin(r.type + 1, r.minor, r.id);
        // The header is deferred so that the interceptors' replying call runs first and any reply
        // contexts it adds get written; a LocateReply carries no contexts.
        o.replyHeader = exceptionId -> {
            orb.getPortableInterceptorManager().replying(r, status, exceptionId);
            // Contexts come before the id and status before 1.2, and after them from 1.2.
            if (r.type == 0 && r.minor < 2)
                writeCtx(o, contexts(r.replyContexts, false));
            o.write_ulong(r.id);
            o.write_ulong(status);
            if (r.type == 0 && r.minor == 2)
                writeCtx(o, contexts(r.replyContexts, false));
            o.alignBody();
        };
        if (r.type != 0 || status != 1) // else a user exception's, with its repository id
            o.writeReplyHeader(null);
        return o;
    }

    /** A system exception from a reply body: its class by repository id, its minor code and completion. */
    public static SystemException readSystemException(org.omg.CORBA.portable.InputStream in) {
        // IDL:omg.org/CORBA/BAD_PARAM:1.0 gives omg.org.CORBA.BAD_PARAM, turned into
        // org.omg.CORBA.BAD_PARAM below. Math.max keeps the cut valid when no colon follows the
        // prefix.
        String id = in.read_string(), n = id.substring(4, Math.max(4, id.lastIndexOf(':'))).replace('/', '.');
        int minor = in.read_ulong();
        CompletionStatus cs = CompletionStatus.from_int(in.read_ulong());
        try {
            // The class is loaded without initialisation and must be a SystemException with a
            // (String, int, CompletionStatus) constructor; otherwise UNKNOWN keeps the id, minor
            // and completion.
            return Class.forName(n.startsWith("omg.org.") ? "org.omg." + n.substring(8) : n, false, Connection.class.getClassLoader())
                .asSubclass(SystemException.class).getConstructor(String.class, int.class, CompletionStatus.class).newInstance("", minor, cs);
        } catch (Exception e) {
            return new UNKNOWN(id, minor, cs);
        }
    }

    /** The repository id at the reader's position, left unread. */
    public static String peekId(CDRInputStream in) {
        int p = in.pos;
        String s = in.read_string();
        in.pos = p;
        return s;
    }

    void close(SystemException why) {
        // Set first, so request refuses new messages from here on.
        closed = true;
        tm.remove(this);
        try {
            if (server && why instanceof TRANSIENT) // orderly shutdown
                socket.getOutputStream().write(new byte[] {'G', 'I', 'O', 'P', 1, 0, 0, 5, 0, 0, 0, 0});
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
        // Each waiting await then throws why.
        pending.values().forEach(f -> f.completeExceptionally(why));
    }
}
