package com.melsanor.markupbean.convert;

/**
 * A markup that the markup file readers and writers of this package handle.
 */
public interface ConvertibleMarkup {
}
