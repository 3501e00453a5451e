package com.melsanor.cmf;

/**
 * The per-call context handed to the record pages when they paint a region or compute the
 * bounds of one record.
 */
public class RenderContext {
}
