/*
 * Returns the shared Decrypter and creates it first if needed; an initialization failure is only
 * logged, and getDecrypter then throws IllegalStateException if no instance exists.
 */
package com.melsanor.vuelink.authentication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DecrypterFactory {

    private static final Logger m_logger = LogManager.getLogger(DecrypterFactory.class);

    public static Decrypter getDecrypter() {
        try {
            Decrypter.init();
        } catch (Exception e) {
            m_logger.error("Failed to initialize decryptor", e);
        }
        return Decrypter.getDecrypter();
    }
}
