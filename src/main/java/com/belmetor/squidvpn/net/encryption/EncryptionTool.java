/*
 * MD5 digests of raw bytes, given back as the 16 raw bytes, as lowercase hex text, or as that
 * text's ASCII bytes; md5Hexdata chains the other two.
 */
package com.belmetor.squidvpn.net.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptionTool {

    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 小写十六进制
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking turns the signed byte into 0..255 and %02x pads to two digits, so byte -1
            // gives "ff" and byte 5 gives "05".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The MD5 as its 32 hex characters, in bytes.
     */
    public static byte[] md5Hexdata(byte[] data) {
        return bytesToHex(md5(data)).getBytes(StandardCharsets.US_ASCII);
    }
}
