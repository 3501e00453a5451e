/*
 * Describes one entity type: its name, flag bits, an ordinal assigned after creation, and its
 * attributes. defineAttribute records each attribute twice. One record keeps definition order for
 * enumeration and name checks. The other stores the name and type code under a short key for
 * direct lookup.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class EntityDefinition implements VueEntityDefinition {

  private static final byte        FLAG_ABSTRACT   = 0x01;
  private static final byte        FLAG_MIXED      = 0x01 << 1;
  private static final byte        FLAG_SEARCHABLE = 0x01 << 2;

  private final Hashtable          attributesByKey = new Hashtable();
  private final Vector             attributeList   = new Vector();
  /**
   * Stays -1 until setOrdinal is called.
   */
  private int                      ordinal         = -1;

  private final String             typeName;
  private final byte               flags;

  EntityDefinition(String typeName, byte flags) {
    this.typeName = typeName;
    this.flags = flags;
  }

  public String getType() {
    return typeName;
  }

  void setOrdinal(int ordinal) {
    this.ordinal = ordinal;
  }

  int getOrdinal() {
    return ordinal;
  }

  public Enumeration getAttributes() {
    return attributeList.elements();
  }

  /**
   * Scans the attributes in definition order for an exact name match; a null name gives false.
   */
  public boolean isAttributeDefined(String attribName) {
    if (attribName != null) {
      for (Enumeration enumeration = getAttributes(); enumeration.hasMoreElements();) {
        VueEntityDefinitionAttribute attrib = (VueEntityDefinitionAttribute) enumeration.nextElement();
        if (attribName.equals(attrib.getName())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Each flag is one bit. For example, flags 0x05 mean abstract and searchable but not mixed.
   */
  public boolean isAbstract() {
    return (flags & FLAG_ABSTRACT) != 0;
  }

  public boolean isMixed() {
    return (flags & FLAG_MIXED) != 0;
  }

  public boolean isSearchable() {
    return (flags & FLAG_SEARCHABLE) != 0;
  }

  /**
   * The key must first be passed to defineAttribute. For an unknown key the map returns null, and
   * the call throws NullPointerException.
   */
  String getAttributeName(short key) {
    return ((AttributeEntry) attributesByKey.get(new Short(key))).getName();
  }

  byte getAttributeType(short key) {
    return ((AttributeEntry) attributesByKey.get(new Short(key))).getType();
  }

  void defineAttribute(short key, byte type, VueEntityDefinitionAttribute defAttr) {
    attributeList.addElement(defAttr);
    final AttributeEntry entry = new AttributeEntry(this, defAttr.getName(), type);
    attributesByKey.put(new Short(key), entry);
  }
}
