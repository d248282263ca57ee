package com.ibm.rmi.iiop;

/** Buffers of one size that the streams take and give back. */
public class BufferPool {
    private final String name;
    private final int size;
    private final int max;

    public BufferPool(String name, int size, int max) {
        this.name = name;
        this.size = size;
        this.max = max;
    }
}
