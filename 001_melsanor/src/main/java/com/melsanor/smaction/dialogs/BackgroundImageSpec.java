/*
 * Mutable holder for a background image's file path and two integer settings, stretch and
 * position. Each value can be read and replaced through its own getter and setter.
 */
package com.melsanor.smaction.dialogs;

public class BackgroundImageSpec {
  private String path;
  private int stretch;
  private int position;

  public BackgroundImageSpec(String path, int stretch, int position) {
    this.path = path;
    this.stretch = stretch;
    this.position = position;
  }
  public void setPath(String str) { path = str; }
  public String getPath() { return path; }
  
  public void setStretch(int val) { stretch = val; }
  public int getStretch() { return stretch; }
  
  public void setPosition(int val) { position = val; }
  public int getPosition() { return position; }
}
