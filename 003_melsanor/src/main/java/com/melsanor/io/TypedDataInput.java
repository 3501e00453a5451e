package com.melsanor.io;

/**
 * The stream the entity codecs read typed values from; the streams of StreamFactory are such.
 */
public interface TypedDataInput extends ByteArrayStream {
}
