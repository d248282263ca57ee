/*
 * Plugin that creates listening and connecting sockets, given a backlog or a connect timeout in
 * milliseconds.
 */
package com.ibm.CORBA.transport;

import com.ibm.CORBA.iiop.Plugin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public interface Transport extends Plugin {
    ServerSocket createServerSocket(String host, int port, int backlog) throws IOException;

    Socket createSocket(String host, int port, int timeoutMs) throws IOException;
}
