package com.melsanor.vuelink.authentication;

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

/*
* The Decrypter class implements a decryption algorithm for passwords. It uses
* Diffie-Hellman key agreement for the initial stuff, and as a result of that uses DES for the
* actual decryption.
*/
public final class Decrypter {
	/**
	 * The class's "singleton" instance.
	 */
	private static Decrypter m_decrypter = null;
	/**
	 * Lock for Decrypter singleton.
	 */
	private static final Object m_decrypterLock = new Object();

	/**
	 * Our key pair.
	 */
	private KeyPair m_keyPair;

	/**
	 * Create a decrypter that uses Diffie-Hellman algorithm for key exchange.
	 *
	 * @param p Prime
	 * @param g Base
	 *
	 * @throws Exception Error generating key pair
	 */
	private Decrypter(final byte[] p, final byte[] g) throws Exception {
		// Both p and g must be non-null to be used. If either is null, fresh parameters are
		// generated.
		DHParameterSpec dhSpec;
		if ((p != null) && (g != null)) {
			// The bytes are read as big-endian two's complement, so a first byte of 0x80 or above
			// gives a negative number unless a leading zero byte is present.
			BigInteger pBig = new BigInteger(p);
			BigInteger gBig = new BigInteger(g);
			dhSpec = new DHParameterSpec(pBig, gBig);
		} else {
			dhSpec = generateDHParameters();
		}

		// Obtain a Diffie-Hellman key pair:
		KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
		// The key pair is fixed for the life of the singleton. Every client public key is agreed
		// against this one private key.
		keyGen.initialize(dhSpec);
		m_keyPair = keyGen.generateKeyPair();
	}

	/**
	 * Initialize Decrypter with new Diffie-Hellman parameters.
	 *
	 * @throws Exception Error generating key pair
	 */
	public static void init() throws Exception {
		init(null, null);
	}

	public static void init(final byte[] p, final byte[] g) throws Exception {
		// Only the first successful init fixes p and g. Later calls, including calls with
		// different parameters, do nothing.
		synchronized (m_decrypterLock) {
			if (m_decrypter == null) {
				m_decrypter = new Decrypter(p, g);
			}
		}
	}

	/**
	 * Getter for the class singleton instance.
	 *
	 * @return The Decrypter singleton instance
	 */
	public static Decrypter getDecrypter() {
		Decrypter result = null;
		synchronized (m_decrypterLock) {
			result = m_decrypter;
		}
		// The reference was read under the lock, so this check can run outside it.
		if (result == null)
			throw new IllegalStateException("Decrypter not initialized yet");
		return result;
	}

	/**
	 * Public key for this decrypter.
	 *
	 * @return encoded public key bytes
	 */
	public byte[] getPublicKey() {
		// X.509 encoding, the same format decript expects for the other party's key.
		return m_keyPair.getPublic().getEncoded();
	}

	/**
	 * Perform decryption.
	 *
	 * @param input Encrypted data
	 * @param pKey Client public key
	 *
	 * @return Decrypted data
	 *
	 * @throws Exception Failed to decrypt data
	 */
	public byte[] decript(final byte[] input, final byte[] pKey) throws Exception {
		// Prepare to generate the secret key with the private key and public key of the other party:
		KeyAgreement ka = KeyAgreement.getInstance("DH");
		ka.init(m_keyPair.getPrivate());
		KeyFactory kf = KeyFactory.getInstance("DH");
		// pKey must be an X.509-encoded DH public key built on the same p and g; otherwise
		// generatePublic or doPhase throws.
		X509EncodedKeySpec kspec = new X509EncodedKeySpec(pKey);
		PublicKey pos = kf.generatePublic(kspec);
		ka.doPhase(pos, true);

		// Create the secret key
		SecretKey secretKey = ka.generateSecret("DES");

		// Prepare the cipher:
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// ECB with PKCS5 padding means the input length must be a multiple of 8 bytes.
		cipher.init(Cipher.DECRYPT_MODE, secretKey);

		// Decrypt the cipher text:
		return cipher.doFinal(input);
	}

	/**
	 * Creates a Diffie-Hellman parameter spec
	 *
	 * @return a new <code>DHParameterSpec</code> with random parameters
	 *
	 * @throws Exception Exception
	 */
	private static DHParameterSpec generateDHParameters() throws Exception {

		// Use the values to generate a key pair
		AlgorithmParameterGenerator algGen = AlgorithmParameterGenerator.getInstance("DH");
		// Generating a 1024-bit prime can take noticeable time. Through init it happens at most
		// once per process.
		algGen.init(1024);
		AlgorithmParameters parameters = algGen.generateParameters();

		return parameters.getParameterSpec(DHParameterSpec.class);
	}

	private static void outputDHParameterSpec(final DHParameterSpec dh) {
		outputBigInteger(dh.getP());
		outputBigInteger(dh.getG());
		// L is the private value length in bits; it is 0 when the spec does not set it.
		System.out.println("Private exp: " + dh.getL());
	}

	private static void outputBigInteger(final BigInteger bi) {
		byte[] bytes = bi.toByteArray();
		System.out.println("BI: " + bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			// Masks the byte to 0..255 and pads it to two hex digits. For example, byte -1 becomes
			// "FF" and 5 becomes "05".
			String s = Integer.toHexString(bytes[i] & 0xFF);
			if (s.length() == 1)
				s = "0" + s;
			System.out.print(" (byte)0x" + s.toUpperCase() + ",");
			// Prints four bytes per line.
			if ((i % 4) == 3)
				System.out.println();
		}
		System.out.println();
	}

}
