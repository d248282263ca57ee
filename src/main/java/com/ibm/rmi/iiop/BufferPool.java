/*
 * Recycles byte arrays of one size: get reuses a pooled array or allocates a new one, and put
 * keeps a returned array only if it has exactly that size and fewer than max are held.
 */
package com.ibm.rmi.iiop;

public class BufferPool {
    private final java.util.ArrayDeque<byte[]> free = new java.util.ArrayDeque<>();
    public final int size;
    private final int max;

    public BufferPool(String name, int size, int max) {
        this.size = size;
        this.max = max;
    }

    public synchronized byte[] get() {
        byte[] b = free.poll();
        return b == null ? new byte[size] : b;
    }

    public synchronized void put(byte[] b) { if (b.length == size && free.size() < max) free.push(b); }
}
