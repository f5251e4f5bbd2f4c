package com.ibm.security.krb5.internal.ccache;

/**
 * The header of a version 0x504 cache file: the length left unread, the last
 * tag read and the KDC time offset of tag 1.
 */
public class CCacheHeader {
    public final int length;
    public final int tag;
    public final Integer seconds;
    public final Integer microseconds;

    public CCacheHeader(int length, int tag, Integer seconds, Integer microseconds) {
        this.length = length;
        this.tag = tag;
        this.seconds = seconds;
        this.microseconds = microseconds;
    }
}
