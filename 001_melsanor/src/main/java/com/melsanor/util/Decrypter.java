/*
 * Holds one process-wide Diffie-Hellman key pair and decrypts data that a peer encrypted against
 * its public key, as Encrypter does. init must run before getDecrypter, which throws otherwise.
 * The first init fixes the group for the life of the process: either the given P and G, or freshly
 * generated 1024-bit parameters when either one is null. decript combines the private key with the
 * peer's public key to derive the same DES key the peer used.
 */
package com.melsanor.util;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Singleton.
 * Creates public/private keys for encryption/decryption.
 */
public final class Decrypter {

    /**
     * Set once under lock by init and never reset.
     */
    private static Decrypter instance = null;
    private static final Object lock = new Object();

    private KeyPair keyPair = null;

    /**
     * BigInteger(byte[]) reads signed big-endian bytes, so a value whose top byte has its high bit
     * set needs a leading zero byte to stay positive.
     */
    private Decrypter(byte[] P, byte[] G) throws Exception {
        DHParameterSpec dhParamSpec = null;
        if(P == null || G == null) {
            dhParamSpec = generateParams();
        }else {
            BigInteger p = new BigInteger(P);
            BigInteger g = new BigInteger(G);
            dhParamSpec = new DHParameterSpec(p, g);
        }
        // Using the parameters above to create the key pair.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
        keyGen.initialize(dhParamSpec);
        keyPair = keyGen.generateKeyPair();
    }

    public static void init() throws Exception {
        init(null,null);
    }

    /**
     * Synchronizing on lock ensures concurrent first calls create only one instance; later calls
     * with different P and G change nothing and report nothing.
     */
    public static void init(byte[] P, byte[] G) throws Exception {
        synchronized (lock) {
            if (instance == null) {
                instance = new Decrypter(P, G);
            }
        }
    }

    /**
     * Throws IllegalStateException until some init call has succeeded.
     */
    public static Decrypter getDecrypter() {
        synchronized (lock) {
            if (instance == null) {
                throw new IllegalStateException("Decrypter not initialized yet");
            }
            return instance;
        }
    }

    /**
     * X.509-encoded key bytes, the format that Encrypter.encrypt and decript both parse with
     * X509EncodedKeySpec.
     */
    public byte[] getPublicKey() {
        return keyPair.getPublic().getEncoded();
    }

    /**
     * The publicKey argument must be the sender's key from the same group. Both sides then agree
     * on the same secret, and generateSecret("DES") cuts the DES key from it. ECB mode takes no
     * IV, so the ciphertext and the sender's public key are all that decryption needs; a wrong key
     * shows up as a padding or decryption exception.
     */
    public byte[] decript(byte[] ciphertext, byte[] publicKey) throws Exception {
        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(keyPair.getPrivate());

        KeyFactory x509KeyFactory = KeyFactory.getInstance("DH");
        PublicKey x509Pubkey = x509KeyFactory.generatePublic(
                new X509EncodedKeySpec(publicKey));
        ka.doPhase(x509Pubkey, true);

        SecretKey desKey = ka.generateSecret("DES");
        Cipher decrypter = Cipher.getInstance("DES/ECB/PKCS5Padding");
        decrypter.init(Cipher.DECRYPT_MODE, desKey);

        return  decrypter.doFinal(ciphertext);
    }

    /**
     * Generating 1024-bit DH parameters can take noticeable time, which is why it only happens
     * when no fixed P and G are supplied.
     */
    private static DHParameterSpec generateParams() throws Exception {
        AlgorithmParameterGenerator paramGen = AlgorithmParameterGenerator.getInstance("DH");
        paramGen.init(1024);
        AlgorithmParameters params = paramGen.generateParameters();
        // The DHParameterSpec class object is loaded by name on first use and cached in
        // dhParamSpecClass for later calls.
        return ((DHParameterSpec)params.getParameterSpec(dhParamSpecClass == null ?  (dhParamSpecClass =
                loadClass("javax.crypto.spec.DHParameterSpec") ) : dhParamSpecClass));
    }

    /**
     * Prints P, G and the private-exponent length L to standard output.
     */
    private static void printParams(DHParameterSpec dhParamSpec) {
        printBytes(dhParamSpec.getP());
        printBytes(dhParamSpec.getG());
        System.out.println("Private exp: " + dhParamSpec.getL());
    }

    /**
     * Prints the byte count, then each byte as "(byte)0xNN," with four per line. & 0xFF turns the
     * signed byte into 0-255, so -1 prints as 0xFF.
     */
    private static void printBytes(java.math.BigInteger b) {
        byte[] arr = b.toByteArray();
        System.out.println("BI: " + arr.length);
        for(int i = 0; i < arr.length; i++) {
            String hex = Integer.toHexString(arr[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            System.out.print(" (byte)0x" + hex.toUpperCase() + ',');
            if(i % 4 == 3) { 
                System.out.println();
            }
        }
        System.out.println();
    }

    static Class dhParamSpecClass;

    /**
     * A missing class surfaces as NoClassDefFoundError with the ClassNotFoundException attached as
     * its cause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (java.lang.ClassNotFoundException x) {
            throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError()
                .initCause(x);
        }
    }
}
