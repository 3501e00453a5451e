/*
 * Defines a mouse tool: a mouse and motion listener with cursors looked up by an integer state id
 * and a default fallback. It also offers optional key accelerators on a window, a mode label and a
 * reset hook.
 */
package com.melsanor.smaction.mouseTools;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface MouseTool
  extends MouseListener, MouseMotionListener
{
  public abstract void setCursor(Cursor paramCursor, int paramInt);
  
  public abstract Cursor getCursor(int paramInt);
  
  public abstract void setDefaultCursor(Cursor paramCursor);
  
  public abstract Cursor getDefaultCursor();
  
  public abstract void setAccelerators(Window paramWindow);
  
  public abstract String getModeString();
  
  public abstract void reset();
}
