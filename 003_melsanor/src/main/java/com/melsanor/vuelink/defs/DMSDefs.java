package com.melsanor.vuelink.defs;

/**
 * Definitions shared by the DMS actions.
 */
public interface DMSDefs {
}
