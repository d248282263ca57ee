/*
 * Owns the IIOP listener and the open connections. Client connections are cached by endpoint plus
 * a random slot and opened through the pluggable Transport; server connections are handed over by
 * a daemon acceptor thread. A transport must be set, by setMode(true) or setTransport, before the
 * listener or a client connection is opened. serve, stop and awaitRequests let the ORB refuse new
 * work and wait out running requests before shutdown closes everything.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.transport.Transport;
import java.io.IOException;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import org.omg.CORBA.*;

/** The listener and the connections: client ones cached per endpoint, server ones accepted. */
public class TransportManager {
    private final ORB orb;
    private Transport transport;
    private ServerSocket listener;
    private Profile profile;
    private final Map<String, Connection> clients = new ConcurrentHashMap<>();
    private final Set<Connection> servers = ConcurrentHashMap.newKeySet();

    public TransportManager(ORB orb) { this.orb = orb; }

    /** In CFW mode the default socket transport and plain reader threads are used. */
    public void setMode(boolean cfw) {
        // Otherwise the transport is left as it is, for setTransport to supply.
        if (cfw)
            (transport = new DefaultTransport()).init((com.ibm.CORBA.iiop.ORB) orb);
    }

    public void setTransport(Transport transport) { this.transport = transport; }

    private Thread acceptor;

    /** Starts the listener once: LocalHost, ListenerPort, ServerSocketQueueDepth, EnableServerKeepAlive. */
    public synchronized void initTransports() {
        // shutdown leaves the field set, so calling this again after it does not reopen a
        // listener.
        if (listener != null)
            return;
        int depth = orb.getSocketQueueDepth();
        try {
            // A non-positive ServerSocketQueueDepth falls back to a backlog of 50; a failure to
            // bind surfaces as INITIALIZE.
            listener = transport.createServerSocket(orb.getUserSpecifiedLocalHost(), orb.getListenerPort(), depth > 0 ? depth : 50);
        } catch (IOException e) {
            throw new INITIALIZE(e.toString(), 0, CompletionStatus.COMPLETED_NO);
        }
        // Uses the bound port, so ListenerPort 0 advertises the ephemeral port the system chose.
        profile = new Profile(orb.getORBServerHost(), listener.getLocalPort(), orb.getMaxGIOPMinor(), new ObjectKey(new byte[0]),
                              orb.getCodeSetComponentInfo());
        ServerSocket l = listener;
        acceptor = new Thread(() -> {
            try {
                // Loops until accept throws, which closing the listener in shutdown causes.
                while (true) {
                    Socket s = l.accept();
                    s.setKeepAlive(orb.getServerKeepAlive());
                    servers.add(new Connection(orb, this, s, null));
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public Profile getServerIIOPProfile() {
        initTransports();
        return profile;
    }

    /** The listener's profile, or null while none is started. */
    public Profile getListeningProfile() { return profile; }

    public Connection getConnection(Profile p) {
        synchronized (clients) {
            // spread over ConnectionMultiplicity connections
            String key = p.host + ":" + p.port + "#" + ThreadLocalRandom.current().nextInt(orb.getConnectionMultiplicity());
            // The key ends in a random slot: with multiplicity 3 it is #0, #1 or #2, chosen per
            // call; a multiplicity below 1 makes nextInt throw.
            Connection c = clients.get(key);
            try {
                if (c == null || c.closed) {
                    // Example: high 10, low 6, 10 cached: up to 5 connections with no pending
                    // requests are closed, least recently used first, leaving room for the new
                    // one.
                    if (clients.size() >= orb.getHighWaterMark()) // past MaxOpenConnections idle ones close, oldest use first
                        clients.values().stream().filter(other -> other.pending.isEmpty()).sorted(Comparator.comparingLong(other -> other.lastUse))
                            .limit(Math.max(0, clients.size() + 1 - orb.getLowWaterMark())).forEach(other -> other.close(new TRANSIENT()));
                    // A missing or closed entry is replaced under the same key, and the connect
                    // uses the ORB's connect timeout.
                    clients.put(key, c = new Connection(orb, this, transport.createSocket(p.host, p.port, orb.getConnectTimeout()), p));
                }
            } catch (IOException e) {
                // Connect failures become TRANSIENT with COMPLETED_NO, since nothing was sent.
                throw new TRANSIENT(e.toString(), 0, CompletionStatus.COMPLETED_NO);
            }
            return c;
        }
    }

    public List<Connection> getConnections() {
        List<Connection> l = new ArrayList<>(clients.values());
        l.addAll(servers);
        return l;
    }

    void remove(Connection c) {
        // Removes one map entry whose value is c, whatever its key.
        clients.values().remove(c);
        servers.remove(c);
    }

    private final Set<Thread> serving = ConcurrentHashMap.newKeySet();
    private volatile boolean stopping;

    /**
     * Records the serving thread so stop can detect a self-wait and awaitRequests can wait for it;
     * the finally clears it even if serving throws.
     */
    void serve(Connection c, Connection.Msg m) {
        serving.add(Thread.currentThread());
        try {
            if (!stopping) // after stop the CloseConnection tells the client
                c.serve(m);
        } finally {
            serving.remove(Thread.currentThread());
        }
    }

    /** Serves no more requests; BAD_INV_ORDER instead when waiting for them would wait for this thread's own. */
    public void stop(boolean wait) {
        if (wait && (serving.contains(Thread.currentThread()) || com.ibm.rmi.poa.POAImpl.inRequest()))
            throw new BAD_INV_ORDER(com.ibm.rmi.poa.POAImpl.WOULD_DEADLOCK, CompletionStatus.COMPLETED_NO);
        stopping = true;
    }

    public void awaitRequests() {
        // Polls every millisecond until no thread is inside serve.
        while (!serving.isEmpty())
            LockSupport.parkNanos(1000000);
    }

    public synchronized void shutdown() {
        try {
            if (listener != null) {
                listener.close();
                acceptor.join(); // the port is free only once accept has returned
            }
        } catch (IOException | InterruptedException e) {
            // closed anyway
        }
        for (Connection c : getConnections())
            c.close(new TRANSIENT("Shut down", 0, CompletionStatus.COMPLETED_NO));
    }
}
