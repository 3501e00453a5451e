package com.melsanor.util;

/**
 * A succession of int indices (see Util.succession).
 */
public interface IndexSuccession extends Enumerator {
}
