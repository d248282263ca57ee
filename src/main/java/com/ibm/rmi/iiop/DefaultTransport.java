/*
 * Opens plain TCP sockets: listeners bound to one host, or to every local address when the host is
 * null, and client sockets that connect within a timeout.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The default Transport: plain sockets. */
public class DefaultTransport implements Transport {
    public ServerSocket createServerSocket(String host, int port, int backlog) throws IOException {
        return new ServerSocket(port, backlog, host == null ? null : InetAddress.getByName(host));
    }

    public Socket createSocket(String host, int port, int timeoutMs) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeoutMs);
        // Turns Nagle's algorithm off, so small writes go out without waiting.
        s.setTcpNoDelay(true);
        return s;
    }
}
