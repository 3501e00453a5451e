package com.melsanor.util;

/**
 * The algorithms used for asymmetric encryption of client data.
 *
 * @see Encrypter
 */
class CryptoSpec {

    /**
     * @return the key algorithm used to decode the remote public key
     */
    String getKeyPairGeneratorAlgorithm() {
        return "RSA";
    }

    /**
     * @return the cipher transformation for asymmetric encryption
     */
    String getAsymmetricAlgorithm() {
        // With RSA, ECB processes a single block. PKCS1 padding limits one block of plaintext to
        // the key size in bytes minus 11.
        return "RSA/ECB/PKCS1Padding";
    }

    /**
     * @return the security provider name, or null for the default provider
     */
    String getAsymmetricProvider() {
        return null;
    }
}
