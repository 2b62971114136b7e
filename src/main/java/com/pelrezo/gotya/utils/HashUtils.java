/*
 * Turns text into a fixed-length, lowercase hex SHA-1 digest.
 */
package com.pelrezo.gotya.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * Hex SHA-1 of the text's UTF-8 bytes, usable as a preference key.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and prints each byte unsigned, so each of the 20 digest
                // bytes gives exactly two characters and the result is always 40 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
