package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.transport.Transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The default Transport: plain sockets, with keep-alive as EnableServerKeepAlive says. */
public class DefaultTransport implements Transport {
    private boolean keepAlive;

    public void init(ORB orb) {
        keepAlive = orb.getServerKeepAlive();
    }

    public ServerSocket createServerSocket(String host, int port, int backlog) throws IOException {
        return new ServerSocket(port, backlog, host == null ? null : InetAddress.getByName(host));
    }

    public Socket createSocket(String host, int port, int timeoutMs) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeoutMs);
        s.setTcpNoDelay(true);
        s.setKeepAlive(keepAlive);
        return s;
    }
}
