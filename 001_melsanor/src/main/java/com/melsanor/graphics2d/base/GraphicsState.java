/*
 * Holds the current drawing attributes: clip, stroke, paint, composite, transform, font and
 * background colour. Each setter stores the given reference as is, and each getter returns it as
 * is. Only the transform starts out non-null. TextRenderer reads these attributes while drawing,
 * swaps the stroke in temporarily, and writes the font and transform back when it finishes.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Transform2D;

import java.awt.Color;

public class GraphicsState
{
  private PAN_Shape clip;
  private CStroke stroke;
  private CPaint paint;
  private CComposite composite;
  private Transform2D transform;
  private CFont font;
  private Color background;

  public GraphicsState()
  {
    // The transform is the only attribute created here. The clip, stroke, paint, composite, font
    // and background getters return null until their setters are called.
    this.transform = new Transform2D();
  }

  /**
   * Keeps the caller's object itself, so any later change to that transform also changes this
   * state.
   */
  public void setTransform(Transform2D transform) {
    this.transform = transform; }

  public Transform2D getTransform() { return this.transform; }

  public void setFont(CFont font) {
    this.font = font; }

  public CFont getFont() { return this.font; }

  public void setClip(PAN_Shape clip) {
    this.clip = clip; }

  public PAN_Shape getClip() { return this.clip; }

  public void setStroke(CStroke stroke) {
    this.stroke = stroke; }

  public CStroke getStroke() { return this.stroke; }

  public void setPaint(CPaint paint) {
    this.paint = paint; }

  public CPaint getPaint() { return this.paint; }

  public void setComposite(CComposite composite) {
    this.composite = composite; }

  public CComposite getComposite() { return this.composite; }

  public void setBackground(Color background) {
    this.background = background; }

  public Color getBackground() { return this.background; }


  /**
   * StringBuffer.append(Object) writes "null" for attributes that are still unset, so this works
   * on a freshly built state.
   */
  public String toString()
  {
    StringBuffer buff = new StringBuffer();
    buff.append("tr = ");
    buff.append(this.transform);
    buff.append(", clip = ");
    buff.append(this.clip);
    buff.append(", stroke = ");
    buff.append(this.stroke);
    buff.append(", paint = ");
    buff.append(this.paint);
    buff.append(", composite = ");
    buff.append(this.composite);
    buff.append(", font = ");
    buff.append(this.font);
    buff.append(", background = ");
    buff.append(this.background);
    return buff.toString();
  }
}
