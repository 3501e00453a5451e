package com.melsanor.markupbean.convert;

/**
 * An entity attribute the reader does not know: its key (type) and its raw bytes, kept so
 * that writing the entity again does not lose it.
 */
public class GenericAttribute {

  private final short type;

  private final byte[] data;

  public GenericAttribute(short type, byte[] data) {
    this.type = type;
    // The array is kept as given, not copied, so later changes by the caller show through getData.
    this.data = data;
  }

  public short getType() {
    return type;
  }

  public byte[] getData() {
    return data;
  }

  public String toString() {
    // A null data array reports size 0.
    return "type = " + type + ", size = " + (data == null ? 0 : data.length);
  }
}
