package com.melsanor.meta;

/**
 * Creates the metafile player of one format.
 */
public interface MetafileFactory {
    /**
     * Each format supplies its own factory, so callers get a player without naming its class.
     */
    Metafile createMetafile();
}
