package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Stack;

/**
  * This class implements a stack-based layering system for mouse event listeners.
  * In this way, different mouse modes can be layered on top of each other
  * and still be managed by the same active VueBean.</p>
  * <p>
  *
  * At any given point in time, at most one mouse listener is active for each of
  * the layers.</p>
  * <p>
  *
  * When more than one mouse listener object exists (has been registered)
  * for a specific layer, the currently active mouse listener is the most
  * recently registered one, but the previously registered listeners can be
  * reactivated by removing the current mouse listener (or mouse motion listener).</p>
  * <p>
*/
public class VueMouseToolManager
{
  /**
    * This layer is the TOP of the layering hierarchy.
    * @see	#setMouseListener
  */
  public static final int TOP_LAYER	  = 0;

  /**
    * This layer is intended for mouse mode related markup tools.
    * @see	#setMouseListener
  */
  public static final int MARKUP_LAYER	  = 1;

  /**
    * This layer is intended for service-like mouse listeners that perform
    * functionality as the result of a mouse event but produce no visible markup,
    * such as cursor snapping.
    * @see	#setMouseListener
  */
  public static final int SNAPPING_LAYER	  = 2;

  /**
    * This layer is intended for the default mouse operations of the {@link VueBean}.
    * @see	#setMouseListener
  */
  public static final int DEFAULT_LAYER	  = 3;

  /**
    * This layer should be used for all selection-related mouse listeners.
    * @see	#setMouseListener
  */
  public static final int SELECTION_LAYER	  = 4;

  /**
    * Layer for pan tools.
    * @see	#setMouseListener
  */
  public static final int PAN_LAYER        = 5;

  /**
    * Layer for listeners that provide context sensitive, i.e. RMB ('Right Mouse Button')
    * type responses.
    * @see #setMouseListener
  */
  public static final int RMB_LAYER      = 6;

  /**
    * Layer for keyboard focus handling.
  */
  public static final int KEYBOARD_FOCUS_LAYER = 7;

  /**
    * Bottom layer of the hierarchy.
  */
  public static final int BOTTOM_LAYER = 8;

  /** Number of layers. */
  public static final int NUM_LAYERS		  = BOTTOM_LAYER + 1;

  // Mouse and MouseMotion listeners per layer maintained in a stack:
  private MouseToolDispatcher defaultListener;
  /**
   * Each layer index owns one stack, and the top element is the active listener. Mouse and motion
   * listeners have separate stacks, so replacing one kind leaves the other untouched.
   */
  private Stack[] listenerStacks;
  private Stack[] motionListenerStacks;
  private VueBean vueBean;

  /**
   * All NUM_LAYERS stacks are created here. Once a layer passes isValidLayer, other methods can
   * index the arrays without null checks.
   */
  public VueMouseToolManager( VueBean _vueBean )
  {
    this.vueBean = _vueBean;
    // Create the default mouse listener:
    this.defaultListener = new MouseToolDispatcher (this, null);

    // Create and initialize the stacks:

    listenerStacks = new Stack[NUM_LAYERS];

    motionListenerStacks = new Stack[NUM_LAYERS];

    for (int i=0;i<NUM_LAYERS;i++)
    {
      listenerStacks[i] = new Stack();
      motionListenerStacks[i] = new Stack();
    }
  }

  /**
   * The same dispatcher instance is returned here and by getDefaultMotionListener, so it serves as
   * both kinds of listener.
   */
  MouseListener getDefaultListener()
  {
    return this.defaultListener;
  }

  MouseMotionListener getDefaultMotionListener()
  {
    return this.defaultListener;
  }

  /**
    * Sets a mouse listener for a given layer. Only a single mouse listener can be
    * active at a time on any given layer. When pushing a mouse listener while
    * another one is already managed for the given layer, the more recently set
    * mouse listener will be the active one and the previous one is ready to be
    * reactivated by subsequent removal of the current mouse listener via
    * {@link #removeMouseListener}. Invalid layers and <CODE>null</CODE> listeners
    * are ignored.
    * @param layer
    * The layer to set this mouse listener for. Should be one of the predefined
    * constants such as {@link #MARKUP_LAYER} or {@link #SNAPPING_LAYER}, but any
    * layer in the valid range [0, {@link #NUM_LAYERS}-1] is allowed.
    * @param listener
    * The MouseListener to set for the given layer.
    * @see		#removeMouseListener
  */
  public void setMouseListener ( int layer, MouseListener listener )
  {
    // Setting the already active listener again does nothing and fires no change event. A listener
    // already deeper in the stack is moved to the top rather than added twice, so each listener
    // appears at most once per layer.
    if ( isValidLayer(layer)
      && listener != null
      && listener != peekMouseListener(layer) )
    {
      // Remove the listener first if it already was registered:
      listenerStacks[layer].removeElement(listener);
      listenerStacks[layer].push (listener);
      notifyChanged();
    }
  }

  /**
    * Sets a mouse motion listener for a given layer. For usage information, see
    * {@link #setMouseListener setMouseListener}.
    * @param layer
    * The layer to set this mouse listener for. Should be one of the predefined
    * constants such as {@link #MARKUP_LAYER} or {@link #SNAPPING_LAYER}, but any
    * layer in the valid range [0, {@link #NUM_LAYERS}-1] is allowed.
    * @param listener
    * The MouseMotionListener to set for the given layer.
    * @see		#setMouseListener
  */
  public void setMouseMotionListener ( int layer, MouseMotionListener listener )
  {
    if ( isValidLayer(layer)
      && listener != null
      && listener != peekMouseMotionListener(layer) )
    {
      // Removing before pushing keeps at most one entry per motion listener, as for mouse
      // listeners.
      motionListenerStacks[layer].removeElement(listener);
      motionListenerStacks[layer].push (listener);
      notifyChanged();
    }
  }


  /**
    * Returns the mouse listener that is currently set for the given layer
    * (the 'active' one) or <CODE>null</CODE> if no mouse listener is present for
    * that layer.
    * @param layer
    * The layer to return the active mouse listener of.
    * @return The active mouse listener. Can be <CODE>null</CODE> if no mouse
    * listener was set for this layer.
    * @see		#setMouseListener
  */
  public MouseListener getMouseListener ( int layer )
  {
    return peekMouseListener(layer);
  }

  /**
    * Returns the mouse motion listener that is currently set for the given layer
    * (the 'active' one) or <CODE>null</CODE> if no mouse motion listener is present for
    * that layer.
    * @param layer
    * The layer to return the active mouse motion listener of.
    * @return The active mouse motion listener. Can be <CODE>null</CODE> if no
    * motion listener was set for this layer.
    * @see		#setMouseMotionListener
  */
  public MouseMotionListener getMouseMotionListener ( int layer )
  {
    return peekMouseMotionListener(layer);
  }

  /**
    * Removes a mouse listener previously registered for a given layer. If it was
    * the active one, the previously set listener of that layer becomes active again.
    * @param layer
    * The layer to remove this mouse listener from. Should be one of the predefined
    * constants such as {@link #MARKUP_LAYER} or {@link #SNAPPING_LAYER}, but any
    * layer in the valid range [0, {@link #NUM_LAYERS}-1] is allowed.
    * @param listener
    * The MouseListener to remove from the given layer.
    * @see		#setMouseListener
  */
  public void removeMouseListener ( int layer, MouseListener listener )
  {
    if ( isValidLayer(layer) && listener != null )
    {
      // Whether the listener is active is captured before removal. Only removing the top changes
      // the active listener and fires a notification. Removing a buried or unknown listener is
      // silent.
      boolean isCurrentListener = (listener == peekMouseListener(layer));
      listenerStacks[layer].removeElement(listener);
      if (isCurrentListener)
      {
        notifyChanged();
      }
    }
  }

  /**
    * Removes a mouse motion listener previously registered for a given layer.
    * The same as for {@link #removeMouseListener}.
    * @param layer
    * The layer to remove this mouse motion listener from. Should be one of the predefined
    * constants such as {@link #MARKUP_LAYER} or {@link #SNAPPING_LAYER}, but any
    * layer in the valid range [0, {@link #NUM_LAYERS}-1] is allowed.
    * @param listener
    * The mouse motion listener to remove from the given layer.
    * @see		#removeMouseListener
  */
  public void removeMouseMotionListener ( int layer, MouseMotionListener listener )
  {
    if ( isValidLayer(layer) && listener != null )
    {
      boolean isCurrentListener = (listener == peekMouseMotionListener(layer));
      motionListenerStacks[layer].removeElement(listener);
      if (isCurrentListener)
      {
        notifyChanged();
      }
    }
  }

  /**
    * Active mouse listener of a layer is the listener on top of the layer's stack.
    * @return The active mouse listener of the specified layer.
    * Can be {@code null} if the layer is invalid or has no registered mouse listener.
  */
  private MouseListener peekMouseListener ( int layer )
  {
    // An invalid layer yields null instead of throwing, which is why the public getters accept any
    // int.
    if ( isValidLayer(layer) && !(listenerStacks[layer].empty()) )
      return (MouseListener)listenerStacks[layer].peek();
    else
      return null;
  }

  /**
    * Active mouse motion listener of a layer is the motion listener on top of the layer's stack.
    * @return The active motion listener of the specified layer.
    * Can be {@code null} if the layer is invalid or has no registered mouse motion listener.
  */
  private MouseMotionListener peekMouseMotionListener ( int layer )
  {
    if ( isValidLayer(layer) && !(motionListenerStacks[layer].empty()) )
      return (MouseMotionListener)motionListenerStacks[layer].peek();
    else
      return null;
  }


  /** Returns a textual representation of the mouse listener registrations. */
  private String describe()
  {
    StringBuffer result = new StringBuffer ("<<VueMouseToolManager>>");

    // Only mouse listeners are listed, top of stack first and numbered from 1. With 3 entries,
    // element 2 prints as "1 - ..." and element 0 as "3 - ...".
    for (int i=0;i<NUM_LAYERS;i++)
    {
      result.append ( "\n  " + layerName(i));
      Stack stack = listenerStacks[i];
      for (int s=stack.size()-1;s>=0;s--)
      {
        result.append ( "\n     " + (stack.size()-s) + " - ");
        result.append ( classNameOf(stack.elementAt(s)) );
      }
    }
    result.append ("\n");

    return result.toString();
  }

  private String classNameOf ( Object theObject )
  {
    return (theObject == null) ? null : theObject.getClass().getName();
  }

  /**
   * Clears every stack without calling notifyChanged, unlike the remove methods. The default
   * dispatcher is kept.
   */
  public void reset()
  {
    for (int i=0;i<NUM_LAYERS;i++)
    {
      this.listenerStacks[i].removeAllElements();
      this.motionListenerStacks[i].removeAllElements();
    }
  }

  private boolean isValidLayer ( int layer )
  {
    // Valid layers run from TOP_LAYER (0) to BOTTOM_LAYER (8); NUM_LAYERS is 9.
    return (layer >= TOP_LAYER) && (layer < NUM_LAYERS);
  }

  private void notifyChanged()
  {
    // Every change of an active listener is reported through the bean, with this manager as the
    // event source.
    vueBean.notifyVueEvent( VueEvent.VIEWEVENT, VueEvent.ONMOUSEMODECHANGED, this );
  }

  private String layerName ( int layer )
  {
    switch (layer)
    {
      case TOP_LAYER:       return "<TOP>";

      case MARKUP_LAYER:    return "<MARKUP>";

      case SNAPPING_LAYER:  return "<SNAPPING>";

      case DEFAULT_LAYER:   return "<DEFAULT>";

      case SELECTION_LAYER: return "<SELECTION>";

      case PAN_LAYER:   return "<PAN>";

      case BOTTOM_LAYER:   return "<BOTTOM>";

      default: return "<UNKNOWN>";
    }
  }

  /**
   * These static accessors expose the private peek methods to other classes in the package. An
   * invalid layer yields null.
   */
  static MouseListener peekListenerOf ( VueMouseToolManager theListenereManager, int layer )
  {
    return theListenereManager.peekMouseListener(layer);
  }
  static MouseMotionListener peekMotionListenerOf ( VueMouseToolManager theListenereManager
                                                  , int layer )
  {
    return theListenereManager.peekMouseMotionListener(layer);
  }

  /**
   * Base of a mouse tool that a VueBean hosts in one of the layers: it knows its bean, its mode
   * and whether it is active, shows its tip texts through its own tool tip manager and finds the
   * 2D entity under the mouse.
   */
  public static class VueMouseAdapter extends MouseAdapter
  {
    private final VueBean performer;
    /** Mouse mode the tool was made for; kept for subclasses. */
    private int mode;
    private boolean active = false;
    private VueToolTipManager toolTipManager;

    public VueMouseAdapter ( VueBean performer )
    {
      this.performer = performer;
    }

    public VueBean getPerformer()
    {
      return performer;
    }

    public VueBeanController getController()
    {
      return performer.getController();
    }

    public void setMode ( int mode )
    {
      this.mode = mode;
    }

    public boolean isActive()
    {
      return active;
    }

    public void setActive ( boolean active )
    {
      this.active = active;
    }

    public void activate()
    {
      setActive(true);
    }

    /**
     * The manager that shows the text of getToolTipText while the mouse rests on a registered
     * component.
     */
    public VueToolTipManager getToolTipManager()
    {
      if (toolTipManager == null)
      {
        toolTipManager = new VueToolTipManager(this);
      }
      return toolTipManager;
    }

    /**
     * Tip text for the mouse position; none here.
     */
    public String getToolTipText ( MouseEvent e )
    {
      return null;
    }

    /**
     * Returns the 2D entity of the first snap hit at the mouse position, or null. The selector's
     * snap radius and limit (pixels) are turned into world units at the current zoom.
     */
    public Vue2DEntity navigateToVue2DEntity ( MouseEvent e )
    {
      Vue2DController controller = getController().get2DController();
      PAN_CtlPoint point = new PAN_CtlPoint(e.getPoint());
      performer.clientToWorld(point);
      double radius = toWorldDistance(e, point, controller.getSelector().getSnapRadius());
      double limit = toWorldDistance(e, point, controller.getSelector().getSnapLimit());
      Pan2DHitInfo[] hits = controller.getSnap().getHits(new PAN_Snap(point, radius, limit, 0, 0, 127, null, false));
      if (hits == null || hits.length == 0)
      {
        return null;
      }
      return controller.getEntity(hits[0].getHandle());
    }

    /** A distance of 0 or less stays as it is. */
    private double toWorldDistance ( MouseEvent e, PAN_CtlPoint world, int pixels )
    {
      if (pixels <= 0)
      {
        return pixels;
      }
      PAN_CtlPoint offset = new PAN_CtlPoint(e.getPoint());
      offset.x += pixels;
      performer.clientToWorld(offset);
      double dx = offset.x - world.x;
      double dy = offset.y - world.y;
      return Math.sqrt(dx * dx + dy * dy);
    }
  }
}
