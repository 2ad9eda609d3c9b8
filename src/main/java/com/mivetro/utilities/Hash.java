package com.mivetro.utilities;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Hash {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text, 32 characters.
     */
    public static String hashMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
