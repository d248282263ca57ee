package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ThreadPool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The default ThreadPool, sized from the ThreadPool properties: a growable pool starts threads beyond
 * its maximum when all are busy, a fixed one queues work beyond its maximum.
 */
public class DefaultThreadPool implements ThreadPool {
    private ThreadPoolExecutor executor;

    public void init(ORB orb) {
        int max = orb.getThreadPoolMaxSize();
        long timeout = orb.getThreadPoolTimeOut() < 0 ? Long.MAX_VALUE : orb.getThreadPoolTimeOut();
        // a fixed pool queues work only while a thread is idle or no more may start
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>() {
            public boolean offer(Runnable work) {
                return (executor.getActiveCount() < executor.getPoolSize() || executor.getPoolSize() >= max) && super.offer(work);
            }

            public boolean add(Runnable work) {
                return super.offer(work);
            }
        };
        executor = orb.getThreadPoolIsGrowable()
            ? new ThreadPoolExecutor(orb.getThreadPoolMinSize(), Integer.MAX_VALUE, timeout, TimeUnit.MILLISECONDS,
                                     new SynchronousQueue<Runnable>())
            : new ThreadPoolExecutor(orb.getThreadPoolMinSize(), max, timeout, TimeUnit.MILLISECONDS,
                                     queue, (work, pool) -> queue.add(work));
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
