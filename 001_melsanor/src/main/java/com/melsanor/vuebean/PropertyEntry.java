package com.melsanor.vuebean;

import com.melsanor.core.Property;

/**
 * This class describes one property entry of a mobile pack.
 */
class PropertyEntry
{
  /**
   * These fields are package-visible and not final, so code in this package can change them after
   * construction.
   */
  Property property;
  boolean required;
  private final MobilePackBuilder builder;

  public PropertyEntry(final MobilePackBuilder builder, final Property property, final boolean required)
  {
    this.builder = builder;
    this.property = property;
    this.required = required;
  }
}
