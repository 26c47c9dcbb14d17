/*
 * Three static services: AES-GCM encryption and decryption of request and reply text, formatting
 * of a network interface's hardware address, and process-wide holders for the amount, masked PAN
 * and KSN of the last card sale. crypt keeps no state apart from the fixed keys; the last-sale
 * fields are plain static strings that any caller can read or overwrite, with no synchronization.
 */
package com.security.crypto;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the gateway request fields, reads the terminal's network address, and keeps the card
 * sale last sent, which the controller compares to refuse a repeated sale.
 */
public final class CryptoHelper {

    // Key 1 protects the header fields, key 2 the request and reply payloads.
    private static final byte[] HEADER_KEY = "WisePadHeaderK01".getBytes(StandardCharsets.US_ASCII);
    /**
     * Each key must be 16, 24 or 32 bytes for the AES cipher to accept it.
     */
    private static final byte[] PAYLOAD_KEY = "WisePadPayloadK2".getBytes(StandardCharsets.US_ASCII);
    /**
     * Encryption writes this many IV bytes at the front, and decryption reads the same count back.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Start empty and hold whatever the last setter call stored for the life of the process.
     */
    private static String lastAmount = "";
    private static String lastMaskedPan = "";
    private static String lastKsn = "";

    /**
     * Mode 1 encrypts text to Base64 text, mode 0 decrypts such text. The random IV leads the
     * ciphertext; a wrong key or altered text makes decryption throw.
     */
    public static String crypt(String text, int key, int mode) throws Exception {
        // A new Cipher per call means calls from different threads share no cipher state.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Any key other than 1 selects the payload key, and any mode other than 1 decrypts.
        SecretKeySpec secret = new SecretKeySpec(key == 1 ? HEADER_KEY : PAYLOAD_KEY, "AES");
        if (mode == 1) {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV each time, so one text encrypts differently on every call and
            // ciphertexts cannot be compared for equality.
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Output is the IV followed by the ciphertext with its 16-byte tag, then Base64: a
            // 5-byte text gives 12 + 5 + 16 = 33 bytes, 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        }
        // Whitespace around the text is trimmed; invalid Base64 throws IllegalArgumentException,
        // and input shorter than the IV fails before decryption.
        byte[] in = Base64.getDecoder().decode(text.trim());
        cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, in, 0, IV_LENGTH));
        // The tag is checked over all bytes after the IV; a mismatch throws AEADBadTagException
        // rather than returning garbled text.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    /**
     * The hardware address of the named interface as colon-separated hex, or null when there is
     * no such interface or it has no address.
     */
    public static String getMacAddress(String interfaceName) throws Exception {
        // getByName gives null for an unknown name, and getHardwareAddress gives null for
        // interfaces without one, such as loopback.
        NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
        byte[] address = networkInterface == null ? null : networkInterface.getHardwareAddress();
        if (address == null) {
            return null;
        }
        StringBuilder mac = new StringBuilder();
        for (byte b : address) {
            // Each byte becomes two lower-case hex digits, negative bytes included: bytes 0x00,
            // 0xAB give "00:ab".
            mac.append(mac.length() == 0 ? "" : ":").append(String.format("%02x", b));
        }
        return mac.toString();
    }

    public static String getLastAmount() {
        return lastAmount;
    }

    public static void setLastAmount(String amount) {
        lastAmount = amount;
    }

    public static String getLastMaskedPan() {
        return lastMaskedPan;
    }

    public static void setLastMaskedPan(String maskedPan) {
        lastMaskedPan = maskedPan;
    }

    public static String getLastKsn() {
        return lastKsn;
    }

    public static void setLastKsn(String ksn) {
        lastKsn = ksn;
    }
}
