/*
 * Encrypts request data for a remote side, either directly with an asymmetric cipher from
 * CryptoSpec or, when that cipher cannot use the key, through key agreement with a fresh one-time
 * key pair. A single instance is created under a lock by init, which getEncrypter also calls, and
 * static fields set there choose between a fixed DH-with-DES path and a configured key and
 * symmetric algorithm. When direct connection is enabled before the first init, the instance takes
 * its stored public key from the Decrypter. Each two-key encrypt result pairs the ciphertext with
 * the encoded public key the other side needs to decrypt it.
 */
package com.melsanor.util;

import com.melsanor.core.VueRemoteException;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides:
 * <ul>
 * <li>Handling of the remote side's public key.</li>
 * <li>General asymmetric encryption for defined public keys.</li>
 * <li>Encryption through key agreement (Diffie-Helmann) with one-time key pairs.</li>
 * </ul>
 * 
 * @see Decrypter
 * @see CryptoSpec
 */
public final class Encrypter {
    /**
     * Cipher name for the configured key agreement path and for the derived SecretKeySpec; set
     * only by init with a non-empty value.
     */
    private static String symmetricAlgorithm;
    /**
     * Key pair and key agreement family for the configured path, and the retry KeyFactory
     * algorithm in decodePublicKey; init forces "DH" while useDefaultSpec is true.
     */
    private static String keyAlgorithm;
    /**
     * Single shared instance, created once by init under lock and not replaced afterwards.
     */
    private static Encrypter instance=null;
    private static final Object lock = new Object();
    /**
     * Read only when init creates the instance, so setDirectConnection must come before the first
     * init or getEncrypter call to have any effect.
     */
    private static boolean directConnection = false;
    /**
     * Key used by the one-argument encrypt; null until setPublicKey succeeds.
     */
    private PublicKey publicKey = null;
    private CryptoSpec cryptoSpec=null;
    /**
     * Starts true and turns false for good once init receives any non-empty algorithm; while true,
     * the fallback uses fixed DH and DES instead of the configured names.
     */
    private static boolean useDefaultSpec=true;
    
    /**
     * Updates the algorithm settings on every call but creates the instance only on the first;
     * null or empty arguments leave the current settings as they are, so getEncrypter's init(null,
     * null) only reapplies "DH" under the default spec.
     */
    public static void init(String symmetricAlgo, String keyAlgo) throws VueRemoteException {
        synchronized (lock) {
            if (symmetricAlgo!=null && !symmetricAlgo.isEmpty()) {
                symmetricAlgorithm=symmetricAlgo;
                useDefaultSpec=false;
            }
            if (keyAlgo!=null && !keyAlgo.isEmpty()) {
                keyAlgorithm=keyAlgo;
                useDefaultSpec=false;
            }
            // Reached on each call while no algorithm was ever given, so keyAlgorithm is "DH"
            // whenever the default spec is in use after init.
            if (useDefaultSpec) {
                keyAlgorithm = "DH";
            }
            
            if (instance==null) {
                instance = new Encrypter();
                // Loads the local decrypter first so its public key can be decoded and stored; if
                // that fails the exception is wrapped, but the instance assigned above remains
                // without a key.
                if (directConnection) {
                    try {
                        Decrypter.init();
                    } catch (Exception e) {
                        throw new VueRemoteException("Encrypter: Failed to initialize the decrypter", e);
                    }
                    instance.setPublicKey(Decrypter.getDecrypter().getPublicKey());
                }
            }
        }
    }

    /**
     * @return The Encrypter instance, generating one if necessary.
     * @throws VueRemoteException 
     */
    public static Encrypter getEncrypter() throws VueRemoteException {
        // Makes sure the instance exists before returning it; repeated calls only reapply the
        // current settings.
        init(null,null);
        if (instance==null) {
            throw new VueRemoteException ("Encrypter not initialized yet");
        }
        return instance;
    }
    
    public static void setDirectConnection(boolean directConnect) {
        directConnection=directConnect;
    }
    
    // Private scope to prevent instance construction.
    private Encrypter() {
        cryptoSpec = new CryptoSpec();
    }

    /**
     * Sets the public key used by the single-argument encrypt call.
     * @param publicKey The byte array encoded public key.
     * @throws VueRemoteException Trouble decoding the byte encoded public key.
     */
    public void setPublicKey(byte[] publicKey) throws VueRemoteException {
        // Decoded once here so later encrypt calls reuse the PublicKey object; a bad encoding
        // throws before assignment and leaves the previous key in place.
        this.publicKey = decodePublicKey(publicKey);
    }
    
    /**
     * @return The encoded public key that was set, or null if none.
     */
    public byte[] getPublicKey() {
        if (publicKey==null) return null;
        return publicKey.getEncoded();
    }
    
    /**
     * The encrypt call which uses the given public key.
     * 
     * @param data The client's data request.
     * @param serverPublicKey The server's public key used to encrypt the client's data.
     * @return This byte array is {dataRequestEncrypted, publicKeyEncoded}.
     * @throws VueRemoteException For invalid key data.
     */
    public byte[][] encrypt(byte[] data, byte[] serverPublicKey) throws VueRemoteException {
        // Example: a key the CryptoSpec cipher accepts yields {ciphertext, the server key's own
        // encoding}, while a DH key it rejects yields {symmetric ciphertext, the new one-time
        // public key}.
        PublicKey key = decodePublicKey(serverPublicKey);
        if (key != null && canEncryptWith(key)) {
            byte[] encrypted = asymmetricEncrypt(data, key);
            if (encrypted != null) {
                return new byte[][] { encrypted, key.getEncoded() };
            }
        }
        // Also reached when asymmetricEncrypt returns null, which for a non-null key happens only
        // with null data.
        return encryptWithFallback(data, key);
    }

    /**
     * Encrypts the data asymmetrically with the public key that was set.
     * 
     * @param data The requested data.
     * @return The encrypted byte array, or null if no key or data.
     * @throws VueRemoteException 
     */
    public byte[] encrypt(byte[] data) throws VueRemoteException {
        return asymmetricEncrypt(data, this.publicKey);
    }
    
    private byte[] asymmetricEncrypt(byte[] data, PublicKey key) throws VueRemoteException {
        // Returns null rather than throwing for missing input; each checked JCE exception below
        // becomes a VueRemoteException with the cause kept.
        if (key==null||data==null) return null;
        try {

            // Create and initialize the cipher
            Cipher cipher=null;
            String asymmetricProvider = cryptoSpec.getAsymmetricProvider();
            // A null or empty provider name means the default JCE provider lookup.
            if (asymmetricProvider == null || asymmetricProvider.length() == 0) {
                cipher = Cipher.getInstance(cryptoSpec.getAsymmetricAlgorithm());
            } else {
                cipher = Cipher.getInstance(cryptoSpec.getAsymmetricAlgorithm(), asymmetricProvider);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Encrypt the data
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            throw new VueRemoteException("Encrypter: Unsupported assymmetric encryption algorithm",e);
        } catch (NoSuchProviderException e) {
            throw new VueRemoteException("Encrypter: Unsupported assymmetric encryption provider",e);
        } catch (NoSuchPaddingException e) {
            throw new VueRemoteException("Encrypter: Unsupported assymmetric encryption padding",e);
        } catch (BadPaddingException e) {
            throw new VueRemoteException("Encrypter: Bad padding for assymmetric encryption",e);
        } catch (InvalidKeyException e) {
            throw new VueRemoteException("Encrypter: Invalid Key for assymmetric encryption",e);
        } catch (IllegalBlockSizeException e) {
            throw new VueRemoteException("Encrypter: Illegal block size for assymmetric encryption",e);
        }
    }
    
    private byte[][] encryptWithFallback(byte[] data, PublicKey key) throws VueRemoteException {
        try {
            // The default spec ignores keyAlgorithm and symmetricAlgorithm and runs the fixed DH
            // and DES exchange.
            if (useDefaultSpec) {
                return encryptDiffieHellman(data, key);
            }
            
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyAlgorithm);
            // The one-time key pair must share the server key's domain parameters for the
            // agreement to succeed; other key types keep the generator's defaults.
            if (key instanceof DHPublicKey) {
                kpg.initialize(((DHPublicKey) key).getParams());
            } else if (key instanceof ECPublicKey) {
                kpg.initialize(((ECPublicKey) key).getParams());
            }
            KeyPair kp = kpg.generateKeyPair();
            Cipher cipher = Cipher.getInstance(symmetricAlgorithm);
            // The cipher key comes from ECDH or DH agreement between the new private key and the
            // server key, hashed as in deriveSharedKey.
            cipher.init(Cipher.ENCRYPT_MODE, deriveSharedKey(kp, key));
            // Returns the new public key so the server can run the same agreement from its side.
            return new byte[][]{cipher.doFinal(data), kp.getPublic().getEncoded()};
        } catch (NoSuchAlgorithmException e) {
            throw new VueRemoteException("Encrypter: Unsupported encryption algorithm",e);
        } catch (InvalidKeyException e) {
            throw new VueRemoteException("Encrypter: Incompatible Key for Diffie-Helmann encryption",e);
        } catch (IllegalBlockSizeException e) {
            throw new VueRemoteException("Encrypter: Illegal block size for Diffie-Helmann encryption",e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new VueRemoteException("Encrypter: Invalid algorith for Diffie-Helmann encryption",e);
        } catch (NoSuchPaddingException e) {
            throw new VueRemoteException("Encrypter: Unsupported Diffie-Helmann encryption padding",e);
        } catch (BadPaddingException e) {
            throw new VueRemoteException("Encrypter: Bad Diffie-Helmann encryption padding",e);
        } catch (Exception e) {
            // Catches everything else, including a ClassCastException from encryptDiffieHellman
            // when the key is not a DH key.
            throw new VueRemoteException("Encrypter: Unexpected exception",e);
        }
    }

    /**
     * Requires a DHPublicKey; the one-time pair is generated from its parameters and the agreed
     * secret is turned into a DES key for DES/ECB/PKCS5Padding.
     */
    private byte[][] encryptDiffieHellman(byte[] data, PublicKey key) throws Exception {
        DHParameterSpec dhSpec =  ((DHPublicKey) key).getParams();
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
        keyGen.initialize(dhSpec);
        KeyPair keypair = keyGen.generateKeyPair();
        KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
        keyAgreement.init(keypair.getPrivate());
        keyAgreement.doPhase(key, true);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyAgreement.generateSecret("DES"));
        return new byte[][]{cipher.doFinal(data), keypair.getPublic().getEncoded()};
    }
    

    private SecretKey deriveSharedKey(KeyPair kp, PublicKey pk) throws Exception {
        // ECDH is chosen only when keyAlgorithm is EC, case ignored; every other value uses DH
        // agreement.
        KeyAgreement ka = KeyAgreement.getInstance("EC".equalsIgnoreCase(keyAlgorithm) ? "ECDH" : "DH");
        ka.init(kp.getPrivate());
        ka.doPhase(pk, true);
        byte[] sec = ka.generateSecret();

        List keyBuff = Arrays.asList(
                ByteBuffer.wrap(kp.getPublic().getEncoded()),
                ByteBuffer.wrap(pk.getEncoded()));

        // ByteBuffer ordering compares the remaining bytes, so the sorted order depends only on
        // the two encodings and not on which key is local; both sides hash secret, lower key,
        // higher key in the same order and get the same 32-byte digest.
        Collections.sort(keyBuff);
        MessageDigest dig = MessageDigest.getInstance("SHA-256");
        dig.update(sec);
        dig.update((ByteBuffer) keyBuff.get(0));
        dig.update((ByteBuffer) keyBuff.get(1));
        // The whole 32-byte digest becomes the key, so symmetricAlgorithm must accept a 256-bit
        // key or cipher.init fails.
        return new SecretKeySpec(dig.digest(), symmetricAlgorithm);
    }
    
    /**
     * Performs the same cipher setup as asymmetricEncrypt and reports any exception as false,
     * which sends encrypt to the key agreement path.
     */
    private boolean canEncryptWith(PublicKey key) {
        try {

            // Create and initialize the cipher
            Cipher cipher = null;
            String asymmetricProvider = cryptoSpec.getAsymmetricProvider();
            if (asymmetricProvider == null || asymmetricProvider.length() == 0) {
                cipher = Cipher.getInstance(cryptoSpec.getAsymmetricAlgorithm());
            } else {
                cipher = Cipher.getInstance(cryptoSpec.getAsymmetricAlgorithm(), asymmetricProvider);
            }
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Tries the CryptoSpec key pair algorithm first and retries with keyAlgorithm only when that
     * rejects the encoding; an unknown first algorithm throws at once without the retry.
     */
    private PublicKey decodePublicKey(byte[] keyData) throws VueRemoteException {
        PublicKey pbk = null;
        try {
            // Generate the public key
            KeyFactory keyFac = KeyFactory.getInstance(cryptoSpec.getKeyPairGeneratorAlgorithm());
            pbk = keyFac.generatePublic(new X509EncodedKeySpec(keyData));
        } catch (NoSuchAlgorithmException e1) {
            throw new VueRemoteException("Encrypter: Unsupported keypair generation algorithm",e1);
        } catch (InvalidKeySpecException e1) {
            try {
                // Generate the public key
                KeyFactory keyFac = KeyFactory.getInstance(keyAlgorithm);
                pbk = keyFac.generatePublic(new X509EncodedKeySpec(keyData));
            } catch (NoSuchAlgorithmException e) {
                throw new VueRemoteException("Encrypter: Unsupported keypair generation algorithm",e);
            } catch (InvalidKeySpecException e) {
                throw new VueRemoteException("Encrypter: Invalid KeySpec",e);
            }
        }
        return pbk;
    }
}
