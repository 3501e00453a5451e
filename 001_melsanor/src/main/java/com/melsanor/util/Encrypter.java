/*
 * Sender side of the Diffie-Hellman exchange. From the receiver's public key it makes a new key
 * pair in the receiver's group, derives a shared DES key and encrypts with it. It returns its own
 * public key with the ciphertext so Decrypter can derive the same key.
 */
package com.melsanor.util;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Singleton.
 * Encrypts content for proper decryption.
 */
public final class Encrypter {

    private static Encrypter instance = new Encrypter();
    private Encrypter() { }
    public static Encrypter getEncrypter() {
        return instance;
    }

    /**
     * Returns {ciphertext, X.509 encoding of this call's public key}; the receiver needs both. A
     * fresh key pair is made on every call, so each message is encrypted under a different DES
     * key.
     */
    public byte[][] encrypt(byte[] cleartext, byte[] publicKey) throws Exception {
        KeyFactory x509KeyFactory = KeyFactory.getInstance("DH");
        PublicKey x509Pubkey = x509KeyFactory.generatePublic(
                new X509EncodedKeySpec(publicKey));
        // Taking the parameters from the received key puts both key pairs in the same group, which
        // the key agreement requires.
        DHParameterSpec dhParamSpec = ((DHPublicKey) x509Pubkey).getParams();

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
        keyGen.initialize(dhParamSpec);
        KeyPair privateKeyPair = keyGen.generateKeyPair();
        byte[] ourPubkey = privateKeyPair.getPublic().getEncoded();

        KeyAgreement ka = KeyAgreement.getInstance("DH");
        ka.init(privateKeyPair.getPrivate());
        ka.doPhase(x509Pubkey, true);

        SecretKey desKey = ka.generateSecret("DES");
        Cipher encrypter = Cipher.getInstance("DES/ECB/PKCS5Padding");
	encrypter.init(Cipher.ENCRYPT_MODE, desKey);

	byte[] ciphertext = encrypter.doFinal(cleartext);
        byte[][] result = new byte[][] { ciphertext, ourPubkey };
        return result;
    }
}
