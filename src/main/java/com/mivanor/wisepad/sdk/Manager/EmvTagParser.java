/*
 * Turns a hex TLV string of card data into named entries in a map the caller supplies, under keys
 * such as "TVR", "TSI", "Certif" and "AppIdentifier". Each extract method parses the string once
 * with TlvParser.parse and then looks up each tag with TlvParser.findTag, filling the map in a
 * fixed order. The return value only signals whether any tags were found: null for none, ""
 * otherwise. Text-valued tags go through hexToString, which reads the value as pairs of hex
 * digits, one character per pair.
 */
package com.mivanor.wisepad.sdk.Manager;

import com.mivanor.wisepad.sdk.tlv.TlvEntry;
import com.mivanor.wisepad.sdk.tlv.TlvParser;

import java.util.HashMap;
import java.util.List;

public final class EmvTagParser {

    private final static char hexDigits[] = "0123456789abcdef".toCharArray();

    /**
     * Fills only TVR, TSI and Certif, storing "" for a missing tag rather than leaving the key
     * absent, so all three keys can be read after a non-null return. Any exception from the
     * lookups is caught and ignored, and entries already put stay in the map.
     */
    public final static String extractEmvFields(final String sData, final HashMap<String, String> allFields)
    {
        final List<TlvEntry> emvTags = TlvParser.parse(sData);

        // A null or empty tag list returns null before the map is touched, so a null result means
        // the map was left unchanged.
        if(emvTags == null || emvTags.size() == 0)
        {
            return null;
        }

        try
        {

            // TVR 95
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "95");
                final String hexcode = (tagFound == null ? "": tagFound.value);
                allFields.put("TVR", hexcode);

            }

            // TSI 9b
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "9b");
                final String hexcode = (tagFound == null ? "": tagFound.value);
                allFields.put("TSI", hexcode);
            }

            // Certif
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "9f26");
                final String hexcode = (tagFound == null ? "": tagFound.value);
                allFields.put("Certif", hexcode);

            }
        }
        catch(final  Exception ex)
        {
        }
        return "";
    }

    /**
     * Unlike extractEmvFields, this needs an instance and covers more tags. All lookups share one
     * try block, so an exception such as a bad hex digit in the cardholder name stops every later
     * field from being stored, and only a stack trace is printed.
     */
    public final String extractTlvFields(final String sData, final HashMap<String, String> allFields) {
        final List<TlvEntry> emvTags = TlvParser.parse(sData);

        if (emvTags == null || emvTags.size() == 0) {
            return null;
        }

        try {
            // CardHolderName
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "5f20");
                // CardHolderName is put only when tag 5f20 exists, while most other keys here get
                // "" when their tag is missing.
                if(tagFound != null)
                {
                    allFields.put("CardHolderName", (tagFound == null ? "" : hexToString(tagFound.value)));
                }
            }

            // TlvDataCoAndC3
            {
                // Joins tags c0, c1 and c2 in that order, each as its upper-case tag name, the
                // entry's length and its value. Absent tags are skipped, so with none present the
                // key holds "".
                String tvlDataStr = "";
                {
                    final TlvEntry tagFound = TlvParser.findTag(emvTags, "c0");
                    if(tagFound != null)
                    {
                        tvlDataStr = tvlDataStr +  "C0" + tagFound.length + tagFound.value;
                    }
                }

                {
                    final TlvEntry tagFound = TlvParser.findTag(emvTags, "c1");
                    if(tagFound != null)
                    {
                        tvlDataStr = tvlDataStr +  "C1" + tagFound.length + tagFound.value;
                    }
                }

                {
                    final TlvEntry tagFound = TlvParser.findTag(emvTags, "c2");
                    if(tagFound != null)
                    {
                        tvlDataStr = tvlDataStr +  "C2" + tagFound.length + tagFound.value;
                    }
                }

                allFields.put("TlvDataCoAndC3", tvlDataStr);
            }

            // App Identifier
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "4f");
                String hexcode = (tagFound == null ? "" : tagFound.value);
                // Falls back to tag 9f06 when 4f is missing or has an empty value, so 4f wins
                // whenever it carries data.
                if(hexcode.length() <= 0)
                {
                    final TlvEntry tagFound1 = TlvParser.findTag(emvTags, "9f06");
                    hexcode = (tagFound1 == null ? "" : tagFound1.value);
                }

                allFields.put("AppIdentifier", hexcode);
            }

            // TVR 95
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "95");
                final String hexcode = (tagFound == null ? "": tagFound.value);
                allFields.put("TVR", hexcode);
            }

            // TSI 9b
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "9b");
                final String hexcode = (tagFound == null ? "": tagFound.value);
                allFields.put("TSI", hexcode);
            }

            // App name
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "9f12");
                // Decoded to characters like the cardholder name, while TVR, TSI, CreditCardNo,
                // ExpiryDate and Certif keep their hex value text.
                allFields.put("ApplicationName", (tagFound == null ? "": hexToString(tagFound.value)));

            }


            // Pan data
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "c4");
                allFields.put("CreditCardNo", (tagFound == null ? "": tagFound.value));

            }

            // Expiry date
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "5f24");
                allFields.put("ExpiryDate", (tagFound == null ? "": tagFound.value));

            }

            // Certif
            {
                final TlvEntry tagFound = TlvParser.findTag(emvTags, "9f26");
                final String hexcode = (tagFound == null ? "": tagFound.value);
                allFields.put("Certif", hexcode);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each pair of hex digits becomes one char. For "4A4F", i=0 reads "4A" = 74 = 'J' and i=2
     * reads "4F" = 79 = 'O', giving "JO". The bound hex.length() - 1 drops a trailing odd digit,
     * so "414" yields "A". A non-hex pair makes Integer.parseInt throw NumberFormatException.
     */
    private static String hexToString(String hex) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char) decimal);
        }
        return sb.toString();
    }

}
