package com.melsanor.cmf.model;

import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.ReadContext;

import java.io.IOException;

/**
 * Handler for reading a shared record.
 */
public interface RecordHandler {

  /**
   * Resolves the record for the given context and returns the resulting context.
   */
  ReadContext resolveRecord(ReadContext context) throws IOException;

  /**
   * Reads the shape for the given context.
   */
  MetaRecord readShape(ReadContext context) throws IOException;

  /**
   * Tells whether this handler is empty.
   */
  boolean isEmpty();
}
