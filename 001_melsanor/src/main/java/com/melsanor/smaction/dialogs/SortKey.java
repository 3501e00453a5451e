package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Orderable;

/**
 * Orders the children of an explode level by the distance of their box centers from the explode
 * center, nearest first; a child without a box comes last. index is the child's position.
 */
class SortKey implements Orderable {
  final int index;
  private final double distance;

  SortKey(int index, PAN_CtlRange bbox, PAN_CtlPoint center) {
    this.index = index;
    // With Double.MAX_VALUE a child without a box sorts after every child that has one. Two
    // children without a box compare as equal.
    this.distance = bbox == null ? Double.MAX_VALUE : bbox.center().offset(center).norm();
  }

  public boolean le(Orderable that) {
    // Because the test is <=, equal distances report le in both directions.
    return distance <= ((SortKey) that).distance;
  }
}
