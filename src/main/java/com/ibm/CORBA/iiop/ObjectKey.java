package com.ibm.CORBA.iiop;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Object key bytes. Keys this ORB makes: a magic number, the subcontract id, then the subcontract's own bytes. */
public class ObjectKey {
    private static final int MAGIC = 0x4f524b31;
    private final byte[] bytes;

    public ObjectKey(byte[] bytes) { this.bytes = bytes; }

    public ObjectKey(int id, byte[] own) {
        this(ByteBuffer.allocate(8 + own.length).putInt(MAGIC).putInt(id).put(own).array());
    }

    public byte[] getBytes() { return bytes; }

    /** The subcontract id, or -1 for a key this ORB did not make (a name such as "INIT"). */
    public int getSubcontractId() {
        return bytes.length >= 8 && ByteBuffer.wrap(bytes).getInt() == MAGIC ? ByteBuffer.wrap(bytes).getInt(4) : -1;
    }

    public byte[] getOwnBytes() { return Arrays.copyOfRange(bytes, 8, bytes.length); }

    public boolean equals(Object o) { return o instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) o).bytes); }

    public int hashCode() { return Arrays.hashCode(bytes); }

    public String toString() { return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1); }
}
