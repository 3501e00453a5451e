package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPoint;

import java.io.Serializable;

/**
 * Coder/decoder for 3D points on a unit sphere.
 */
class PointCodec implements Serializable {
  private static final int MIN_CODE_LENGTH = 8; // Minimum number of bits to code a point
  private static final int MAX_CODE_LENGTH = 32; // Maximum number of bits to code a point
  static final int DEFAULT_CODE_LENGTH = 18; // Default number of bits used to code each point
  private static final int FLAG_1 = 0x01;
  private static final int FLAG_2 = 0x02;
  private static final int FLAG_4 = 0x04;
  private static final int FLAG_8 = 0x08;
  private static final int FLAG_16 = 0x010;
  private static final int FLAG_32 = 0x20;
  /**
   * The largest angle a table step covers inside one octant sector.
   */
  private static final double ANGLE_LIMIT = Math.atan(Math.sqrt(2.0) / 2.0);
  double[] scaleTable = null;
  double[] tanTable = null;
  double[] cosTable = null;
  double[] sinTable = null;
  private int codeLength = 0; // Number of bits used to code each point
  private int size = 0; // Size of tables
  private int bits = 0; // Number of bits used to code the index (bits that one component use)
  private int mask = -1; // Used to mask component index

  /**
   * Default point coder.
   */
  PointCodec() {
    this(DEFAULT_CODE_LENGTH);
  }

  /**
   * Coder/decoder for points on a unit sphere.
   * This method constructs the table of precomputed values.
   */
  PointCodec(final int codeLength) throws IllegalArgumentException {
    if ((codeLength < MIN_CODE_LENGTH) || (codeLength > MAX_CODE_LENGTH)) {
      throw new IllegalArgumentException("Code length out of range: Should be between " + MIN_CODE_LENGTH + " and " + MAX_CODE_LENGTH);
    }

    if ((codeLength % 2) != 0) {
      throw new IllegalArgumentException("Code length should be even");
    }

    this.codeLength = codeLength;
    // Six bits are kept for the sign and swap flags, and the rest is split between two components.
    // For example 18 bits gives 6 bits each and 64 table entries.
    bits = (codeLength >>> 1) - 3;
    size = 1 << bits;
    mask = size - 1;

    final int n = size;
    double angle;
    double latAngle;

    cosTable = new double[n];
    sinTable = new double[n];
    scaleTable = new double[n];
    tanTable = new double[n];

    for (int i = 0; i < n; ++i) {
      // The tables cover only one sector; the flag bits map it to the other parts of the sphere.
      angle = ANGLE_LIMIT * (double)i / (double)n; // Longitude angle
      latAngle = ANGLE_LIMIT - angle; // Latitude angle
      cosTable[i] = Math.cos(angle);
      sinTable[i] = Math.sin(angle);
      // Scales x so the decoded vector keeps unit length.
      scaleTable[i] = Math.sqrt(Math.cos(2 * latAngle)) / Math.cos(latAngle);
      tanTable[i] = Math.tan(latAngle);
    }
  }

  /**
   * Return a unit vector decoded from an integer.
   * @param returnPoint The vertex to return, or null.
   */
  final PAN_CtlPoint decodePoint(final int index, PAN_CtlPoint returnPoint) {
    final int n = size; // Number of segments between spherical axis
    final int mask = this.mask;
    final int shift0 = this.bits;
    final int shift1 = this.bits << 1;
    final int coord0 = index & mask;
    final int coord1 = (index >>> shift0) & mask;
    final int signBits = index >>> shift1;

    double x;
    double y;
    double z;

    // The last index in both components stands for the x axis itself.
    if ((coord0 == coord1) && (coord0 + 1 == n)) { // Mid point between spherical axis
      x = 1.0;
      y = z = 0.0;
    } else {
      x = cosTable[coord0] * scaleTable[coord1];
      y = sinTable[coord0];
      z = cosTable[coord0] * tanTable[coord1];
    }

    // Flip components and set sign according to flags
    double t;

    // The swaps happen before the negations, so each sign bit acts on the final axis.
    if ((signBits & FLAG_32) != 0) { // Swap x and z
      t = z;
      z = x;
      x = t;
    }

    if ((signBits & FLAG_16) != 0) { // Swap y and z
      t = y;
      y = z;
      z = t;
    }

    if ((signBits & FLAG_8) != 0) { // Swap x and y
      t = x;
      x = y;
      y = t;
    }

    if ((signBits & FLAG_4) != 0) { // Negate z
      z = -z;
    }

    if ((signBits & FLAG_2) != 0) { // Negate y
      y = -y;
    }

    if ((signBits & FLAG_1) != 0) { // Negate x
      x = -x;
    }

    if (returnPoint == null) {
      returnPoint = new PAN_CtlPoint(x, y, z);
    } else {
      returnPoint.setPoint(x, y, z);
    }

    return returnPoint;
  }

  /**
   * Return the number of bits used to code each point.
   */
  int getCodeLength() {
    return codeLength;
  }

  /**
   * Return the count of different vectors that can be encoded.
   */
  int getPointCount() {
    // 48 sign and swap combinations times the square of the table size; for example 18 bits gives
    // 48 * 4096.
    return 0x30 << (this.bits << 1);
  }

  /**
   * Release the precomputed tables.
   */
  public void clearTables() {
    // After clearing, decodePoint cannot be called until the tables are rebuilt.
    scaleTable = null;
    tanTable = null;
    cosTable = null;
    sinTable = null;
  }
}
