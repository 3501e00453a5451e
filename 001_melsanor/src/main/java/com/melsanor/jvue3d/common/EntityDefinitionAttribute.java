/*
 * Describes one attribute of an entity type: its name, display name, type code, flag bits and an
 * optional suffix. Each boolean query reads a single flag bit.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.VueEntityDefinitionAttribute;

public class EntityDefinitionAttribute implements VueEntityDefinitionAttribute {

  private static final short FLAG_PUBLIC      = 0x01;
  private static final short FLAG_DISPLAYABLE = 0x01 << 1;
  private static final short FLAG_SEARCHABLE  = 0x01 << 2;
  private static final short FLAG_BOM         = 0x01 << 3;
  private static final short FLAG_HAS_SUFFIX  = 0x01 << 4;

  private String             name;
  private String             displayName;
  private byte               type;
  private short              flags;
  private String             suffix;

  public EntityDefinitionAttribute(String name, byte type, short flags) {
    this.name = name;
    // When no display name is given, the name is used as the display name.
    displayName = this.name;
    this.type = type;
    this.flags = flags;
  }

  public EntityDefinitionAttribute(String name, String displayName, byte type, short flags) {
    this.name = name;
    this.displayName = displayName;
    this.type = type;
    this.flags = flags;
  }

  /**
   * The suffix is stored apart from the has-suffix flag; hasSuffix reads only the flag.
   */
  void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Falls back to the name when the display name is null or empty, which the four-argument
   * constructor allows.
   */
  public String getEffectiveDisplayName() {
    return displayName == null || displayName.length() == 0 ? name : displayName;
  }

  public byte getType() {
    return type;
  }

  public boolean isPublic() {
    return (flags & FLAG_PUBLIC) != 0;
  }

  public boolean isDisplayable() {
    return (flags & FLAG_DISPLAYABLE) != 0;
  }

  public boolean isSearchable() {
    return (flags & FLAG_SEARCHABLE) != 0;
  }

  public boolean isBom() {
    return (flags & FLAG_BOM) != 0;
  }

  public boolean hasSuffix() {
    return (flags & FLAG_HAS_SUFFIX) != 0;
  }

  public String getSuffix() {
    return suffix;
  }

  /**
   * True for exactly seven type codes and false for all others.
   */
  public boolean isPhysical() {
    switch (getType()) {
      case 68:
      case 69:
      case 70:
      case 75:
      case 80:
      case 83:
      case 85:
        return true;
      default:
        return false;
    }

  }

  /**
   * Reports only the name and the public, displayable and searchable flags.
   */
  public String toString() {
    return "Definition Attribute name=" + getName() + " public=" + isPublic() + " disp=" + isDisplayable() + " search="
            + isSearchable();
  }

}
