package com.melsanor.io;

/**
 * An object a cache can write out and read back (see Streamable).
 */
public interface Cacheable extends Streamable {
}
