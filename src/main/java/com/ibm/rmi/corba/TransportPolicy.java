package com.ibm.rmi.corba;

/** Decides between the channel framework (CFW) and the pluggable socket transport. */
public class TransportPolicy {
    public static final Mode CFW = Mode.CFW;
    public static final Mode PLUGGABLE = Mode.PLUGGABLE;
    public static final Mode DEFAULT = PLUGGABLE;

    private Mode mode = DEFAULT;

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public enum Mode { CFW, PLUGGABLE }
}
