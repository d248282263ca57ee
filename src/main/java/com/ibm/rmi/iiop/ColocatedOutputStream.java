/*
 * Hands the written bytes to an observer in pieces. Each grow and each create_input_stream first
 * passes on a copy of buf[done..pos) with its length, then moves done up to pos.
 */
package com.ibm.rmi.iiop;

/** An output stream for colocated copies: completed fragments go to the observer. */
public class ColocatedOutputStream extends CDROutputStream {
    private final FragmentObserver observer;
    private final ClassLoader loader;
    private int done;

    public ColocatedOutputStream(ORB orb, FragmentObserver observer, ClassLoader loader) {
        super(orb);
        this.observer = observer;
        this.loader = loader;
    }

    private void fragment() {
        if (pos > done && observer != null)
            observer.fragmentCompleted(java.util.Arrays.copyOfRange(buf, done, pos), pos - done);
        done = pos;
    }

    /**
     * The bytes are handed off before super.grow replaces buf.
     */
    protected void grow(int n) {
        fragment();
        super.grow(n);
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
        fragment();
        CDRReader r = (CDRReader) super.create_input_stream();
        r.loader = loader;
        return r;
    }
}
