/*
 * Runnable that completes a request and then, only when notifyORB was given, calls the ORB's
 * notifyResponse.
 */
package com.ibm.rmi.corba;

public class AsynchInvoke implements Runnable {
    private final ORB orb;
    private final RequestImpl request;
    private final boolean notifyORB;

    public AsynchInvoke(ORB orb, RequestImpl request, boolean notifyORB) {
        this.orb = orb;
        this.request = request;
        this.notifyORB = notifyORB;
    }

    public void run() {
        request.completeRequest();
        if (notifyORB)
            orb.notifyResponse();
    }
}
