/*
 * Declares a source that hands back its whole content as one byte array.
 */
package com.melsanor.util;

public interface DataLoader {
    byte[] load();
}
