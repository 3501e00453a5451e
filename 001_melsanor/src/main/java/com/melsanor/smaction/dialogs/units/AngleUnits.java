/*
 * Declares a constant table of three integer unit-code lists for implementers to share.
 */
package com.melsanor.smaction.dialogs.units;

public abstract interface AngleUnits
{
  public static final int[][] DEFAULT_UNITS = {
    { 
      1, 0 }, 
    { 1, 9, 10, 11, 2, 5, 7, 8, 14, 12, 
      15, 16 }, 
    { 0, 1, 2, 3, 4, 5, 6, 7 } };
}
