/*
 * Holds one attribute's name and type code, as an entity definition stores it under each numeric
 * key.
 */
package com.melsanor.jvue3d.common;

class AttributeEntry {

  private String           name;
  private byte             type;
  private final EntityDefinition owner;

  AttributeEntry(EntityDefinition owner, String name, byte type) {
    this.owner = owner;
    this.name = name;
    this.type = type;
  }

  String getName() {
    return name;
  }

  byte getType() {
    return type;
  }
}
