package com.melsanor.vuebean;

import com.melsanor.core.Property;

/**
 * This class describes one markup entry of a mobile pack.
 */
class MarkupEntry extends PropertyEntry
{
  /** Binary data of the markup. */
  byte[] data = null;
  /** Digest of the password that protects the markup in the pack, or null. */
  byte[] password = null;
  private final MobilePackBuilder builder;

  /**
   * data stays null until the markup bytes are assigned after construction.
   */
  public MarkupEntry(final MobilePackBuilder builder, final Property prop, final boolean required)
  {
    super(builder, prop, required);
    this.builder = builder;
  }
}
