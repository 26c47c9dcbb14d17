/*
 * Parses a hex string of BER-TLV into a flat list of entries in the order found, recursing into
 * constructed entries so that their children follow them. parse starts the walk; parseInto reads
 * tag, length and value by moving a position in hex characters and stops quietly on malformed
 * input. findTag then searches the flat list by tag text.
 */
package com.mivanor.wisepad.sdk.tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads BER-TLV data given as hex text: multi-byte tags, short and long lengths. The entries
 * inside a constructed tag are listed after it, so findTag sees them too.
 */
public final class TlvParser {

    /**
     * Parsing stops at the first entry that runs past the end of the data; the entries read
     * before it are returned.
     */
    public static List<TlvEntry> parse(String hex) {
        List<TlvEntry> entries = new ArrayList<TlvEntry>();
        // null gives an empty list; surrounding whitespace is trimmed, but inner spaces would
        // break the hex reads.
        if (hex != null) {
            parseInto(hex.trim(), entries);
        }
        return entries;
    }

    private static void parseInto(String hex, List<TlvEntry> entries) {
        int pos = 0;
        try {
            // At least four hex characters, one tag byte and one length byte, must remain; a tail
            // of one to three characters is ignored.
            while (pos + 4 <= hex.length()) {
                int tagStart = pos;
                int first = Integer.parseInt(hex.substring(pos, pos + 2), 16);
                pos += 2;
                // Low five bits all set mean more tag bytes follow, e.g. 9F02: 9F has them set,
                // and 02 has bit 8 clear and ends the tag.
                if ((first & 0x1F) == 0x1F) {
                    // Subsequent tag bytes carry bit 8 while more follow.
                    while (Integer.parseInt(hex.substring(pos, pos + 2), 16) >= 0x80) {
                        pos += 2;
                    }
                    // Takes the last tag byte, the first one below 0x80.
                    pos += 2;
                }
                String tag = hex.substring(tagStart, pos);

                int lengthStart = pos;
                int length = Integer.parseInt(hex.substring(pos, pos + 2), 16);
                pos += 2;
                // Long form: the low seven bits count the length bytes, e.g. 8201F4 gives count 2
                // and length 0x01F4 = 500 bytes. A count of 0 hands an empty string to parseInt,
                // which throws and ends parsing.
                if (length >= 0x80) {
                    int count = length & 0x7F;
                    length = Integer.parseInt(hex.substring(pos, pos + count * 2), 16);
                    pos += count * 2;
                }
                String lengthText = hex.substring(lengthStart, pos);

                // The length counts bytes, two hex characters each; a value running past the end
                // throws before the entry is added, ending this loop.
                String value = hex.substring(pos, pos + length * 2);
                pos += length * 2;
                entries.add(new TlvEntry(tag, lengthText, value));
                // Bit 6 of the first tag byte marks a constructed entry. Its children are parsed
                // under their own try, so a malformed child stops only the child walk and the
                // outer loop goes on after the parent's value.
                if ((first & 0x20) != 0) {
                    parseInto(value, entries);
                }
            }
        } catch (RuntimeException ex) {
            // Truncated or malformed data: keep what was read.
        }
    }

    /**
     * Returns the first entry in list order with that tag text, ignoring case, so a parent
     * precedes its children and an earlier duplicate wins; null when none matches. The tag must be
     * given with all its bytes, e.g. "9F02".
     */
    public static TlvEntry findTag(List<TlvEntry> entries, String tag) {
        for (TlvEntry entry : entries) {
            if (entry.tag.equalsIgnoreCase(tag)) {
                return entry;
            }
        }
        return null;
    }
}
