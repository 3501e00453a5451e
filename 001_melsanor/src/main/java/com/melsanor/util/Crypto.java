/*
 * Gives access to the Diffie-Hellman encryption pair and an MD5 digest helper. getDecrypter seeds
 * Decrypter with the prime and generator fixed in this class, so every Decrypter built through
 * here uses the same group. getEncrypter needs no parameters because Encrypter reads the group
 * from the receiver's public key.
 */
package com.melsanor.util;

import com.melsanor.core.VueRemoteException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helper class that provides cryptography facilities.
 */
public final class Crypto {

    /** Diffie-Hellman P */
    private static final byte [] dhPrime = new byte[] {
        0, -43, 52, 44, 39, -111, -114, 88, -107, 45, -84, 65, -67, 36, -17, -90,
        -66, 62, -6, 116, 111, -7, 88, 96, -12, 107, -26, 15, 96, 39, -68, -120,
        -127, 9, -48, -42, -33, -58, 119, -28, 7, 94, 78, 9, -67, 4, 47, 68, -127,
        -46, -87, 13, -23, -101, -36, -113, 10, 118, -103, 86, 18, 13, -81, -75,
        -99, -92, -90, -82, 17, 7, -105, 53, 52, 27, -87, -86, -5, -28, 75, 115,
        -74, -60, -90, -11, -47, -53, -67, -123, 126, -122, -92, 12, -61, -82,
        -103, -45, -33, -25, 59, 94, -82, 70, 122, 40, 115, -88, -76, -49, 55,
        -86, -71, 114, 119, 96, -66, 0, 106, 117, -112, -26, 54, -16, -101, 54,
        127, 3, -20, 52, 107
    };
    /** Diffie-Hellman G */
    private static final byte [] dhGenerator = new byte[] {
        65, -18, -96, -15, 54, 122, -127, -73, -53, 93, -29, 13, 94, -75, 120, 42,
        -14, 4, 22, 89, 60, 28, 61, -100, -103, 79, -59, -112, 23, -112, -26, -80,
        -107, 82, -12, -27, -93, 108, 32, -68, 125, 72, -31, -15, 37, -69, -11, -71,
        64, -23, -103, 40, 70, 63, 48, -82, -104, -11, 58, 24, 2, 92, -33, 80, 33,
        -11, 123, 5, 104, -110, -36, 98, -12, 122, -13, -53, -97, 27, -107, -123,
        38, -47, 12, 113, -65, 84, 62, 3, 92, -100, 31, -111, -84, -16, -40, -21,
        5, 63, -4, -85, 126, -102, -70, -81, -53, 52, 98, -101, -7, -105, -9, -122,
        58, -113, -101, -57, -98, 26, 7, -17, -107, -87, -12, -125, -126, -5, -36,
        -23
    };

    public static Encrypter getEncrypter() throws VueRemoteException {
        return Encrypter.getEncrypter();
    }

    /**
     * Decrypter.init only builds an instance the first time it runs, so if one already exists, for
     * example from Decrypter.init() with generated parameters, these arrays are ignored.
     */
    public static Decrypter getDecrypter() throws Exception {
        Decrypter.init(dhPrime, dhGenerator);
        return Decrypter.getDecrypter();
    }

    /**
     * Returns null for null input. If MD5 is unavailable it logs an error and also returns null;
     * otherwise it returns 16 bytes. getBytes uses the platform default charset, so the digest of
     * a non-ASCII string depends on the JVM's encoding.
     */
    public static byte[] digest(String stringToDigest) {
        if(stringToDigest == null) return null;
        byte [] digest = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            digest = m.digest(stringToDigest.getBytes());
        }catch(NoSuchAlgorithmException e) {
            Messages.error("MD5 Algorithm is not supported");
        }
        return digest;
    }
    
}
