/*
 * Holds one parsed TLV entry as three hex strings, tag, length bytes and value, kept exactly as
 * read so their concatenation reproduces the entry.
 */
package com.mivanor.wisepad.sdk.tlv;

/**
 * One BER-TLV entry, each part kept as the hex text it has in the data, so that tag + length +
 * value rebuilds the entry.
 */
public final class TlvEntry {

    public String tag;
    public String length;
    public String value;

    TlvEntry(String tag, String length, String value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }
}
