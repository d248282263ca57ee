/*
 * Writes one GIOP message into a buffer and sends it on a Connection: begin writes the 12-byte
 * header, alignBody marks where the body starts, and send patches flags and size and writes the
 * bytes. From GIOP 1.2 on, when a fragment size is set, a full Request or Reply buffer goes out as
 * a fragment and is refilled under a Fragment header instead of growing.
 */
package com.ibm.CORBA.iiop;

import com.ibm.rmi.iiop.Connection;

/** A GIOP message being written for a Connection: header, body and GIOP 1.2 fragments. */
public class IIOPOutputStream extends com.ibm.rmi.iiop.CDROutputStream {
    public final Connection conn;
    public int type, minor, id;
    public boolean response;
    private int headerEnd, bodyStart;
    /** A user exception reply's header, written once the body's first string, the exception's repository id, is known. */
    public java.util.function.Consumer<String> replyHeader;

    public IIOPOutputStream(com.ibm.rmi.iiop.ORB orb, Connection conn) {
        super(orb);
        this.conn = conn;
    }

    public void begin(int type, int minor, int id) {
        this.type = type;
        this.minor = minor;
        this.id = id;
        setGIOPMinor(minor);
        setCodeSets(conn.charCS, conn.wcharCS);
        header(type);
    }

    private void header(int type) {
        write_ulong(0x47494f50);
        write_ulong(0x01000000 | minor << 16 | type);
        write_ulong(0);
    }

    public void alignBody() {
        headerEnd = pos;
        // Pads to 8 relative to base; headerEnd lets send drop this padding when no body follows.
        while (minor == 2 && (pos - base & 7) != 0)
            write_octet((byte) 0);
        bodyStart = pos;
    }

    public void write_string(String s) {
        writeReplyHeader(s);
        super.write_string(s);
    }

    public void writeReplyHeader(String exceptionId) {
        java.util.function.Consumer<String> header = replyHeader;
        replyHeader = null;
        if (header != null)
            header.accept(exceptionId);
    }

    protected void grow(int n) {
        if (minor < 2 || type > 1 || orb.getFragmentSize() == 0) {
            super.grow(n);
            return;
        }
        while ((pos & 7) != 0)
            buf[pos++] = 0;
        flush(2);
        // After the 16-byte fragment header and id are written, pos - base equals its value before
        // the flush, so alignment carries on across fragments.
        base = 16 - (pos - base);
        pos = 0;
        header(7);
        write_ulong(id);
    }

    private void flush(int flags) {
        // Flags 2 marks that more fragments follow; the size written excludes the 12-byte header.
        buf[6] = (byte) flags;
        java.nio.ByteBuffer.wrap(buf).putInt(8, pos - 12);
        conn.write(buf, pos);
    }

    public void send() {
        writeReplyHeader(null);
        if (pos == bodyStart)
            pos = headerEnd;
        flush(0);
        releaseBuffer();
    }
}
