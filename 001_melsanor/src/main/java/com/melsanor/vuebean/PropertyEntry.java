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
  boolean included;
  private final MobilePackBuilder builder;

  public PropertyEntry(final MobilePackBuilder builder, final Property property, final boolean required)
  {
    this.builder = builder;
    this.property = property;
    this.included = required;
  }
}
