package com.ibm.rmi.io;

/** STUB until the references issue: the code base servant (SendingContext::CodeBase). */
public class FVDCodeBaseImpl {
    private int major, minor;
    private short extended;

    public void setPartnerVersion(int major, int minor, short extended) {
        this.major = major;
        this.minor = minor;
        this.extended = extended;
    }
}
