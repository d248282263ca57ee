package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ThreadPool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The default ThreadPool, sized from the ThreadPool properties: a growable pool queues work beyond
 * its maximum, a fixed one runs it on the caller's thread.
 */
public class DefaultThreadPool implements ThreadPool {
    private ThreadPoolExecutor executor;

    public void init(ORB orb) {
        int max = Math.max(1, orb.getThreadPoolMaxSize());
        long timeout = orb.getThreadPoolTimeOut();
        executor = orb.getThreadPoolIsGrowable()
            ? new ThreadPoolExecutor(max, max, Math.max(1, timeout), TimeUnit.MILLISECONDS,
                                     new LinkedBlockingQueue<Runnable>())
            : new ThreadPoolExecutor(Math.min(orb.getThreadPoolMinSize(), max), max,
                                     timeout < 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS,
                                     new SynchronousQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
        executor.allowCoreThreadTimeOut(orb.getThreadPoolIsGrowable());
        executor.setThreadFactory(r -> {
            Thread t = new Thread(r, "ORB.thread.pool");
            t.setDaemon(true);
            return t;
        });
    }

    public void dispatch(Runnable work) {
        executor.execute(work);
    }

    public void cleanup() {
        executor.shutdown();
    }
}
