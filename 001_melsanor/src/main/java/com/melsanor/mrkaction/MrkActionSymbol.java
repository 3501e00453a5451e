/*
 * Symbol placement action. Activating it puts the markup bean into add mode for the symbol class
 * and shows a symbol library dialog, which is built lazily and reused. createSymbol takes a screen
 * point, a library name and a symbol property, and fetches the symbol's bytes from the performer.
 * addSymbol then inserts a 50-unit device square, passed through deviceToWorld, as the symbol's
 * frame. Mode changes away from symbol adding close the dialog, and closing the dialog clears the
 * buttons and returns to select mode.
 */
package com.melsanor.mrkaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Property;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.SymbolSpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.SymbolLibraryDialog;
import com.melsanor.util.Messages;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;

public class MrkActionSymbol extends AbstractMarkupAction
{
  /**
   * Built on first activation and set back to null on view activation and when the dialog closes,
   * so the next activation builds a new one.
   */
  private SymbolLibraryDialog symbolDialog = null;
  private String symbolEntityClass = "com.melsanor.markupbean.MarkupSymbol";

  public MrkActionSymbol()
  {
    super("ENTITIES_SYMBOL");
    setActive(false);
    setEntityClassName(this.symbolEntityClass);
  }

  public void actionPerformed(ActionEvent paramActionEvent)
  {
    if (getMarkupBean() == null)
      return;
    boolean bool = isActivating(paramActionEvent);
    if (bool)
    {
      getMarkupBean().selectionClear();
      getMarkupBean().setMarkupEntityClass(getEntityClassName());
      getMarkupBean().setActionMode('A');
      if (this.symbolDialog == null)
        createDialog();
      // Every activation shows the dialog, reusing the one already built if there is one.
      this.symbolDialog.show();
    }
    else
    {
      getMarkupBean().entityCreationAborted();
      if (this.symbolDialog != null)
        this.symbolDialog.close();
    }
    setButtonsSelected(bool);
  }

  private Property createSymbolProperty(String paramString1, String paramString2)
  {
    // The result is a SymbolLibrary property named after the library, with one SymbolMetafile
    // child naming the symbol. createSymbol passes it to the performer and uses the answer only if
    // it is a byte array.
    return new Property("SymbolLibrary", paramString1, new Property[] { new Property("SymbolMetafile", paramString2) });
  }

  private void addSymbol(Point paramPoint, byte[] paramArrayOfByte, boolean paramBoolean)
  {
    if (paramArrayOfByte == null)
      return;
    // The anchor stays at (0,0) when no point is given and the bean has no device extents. With
    // extents it is their centre: extents at (10,20) sized 100x60 give (60,50).
    PAN_CtlPoint localPAN_CtlPoint = new PAN_CtlPoint(0.0D, 0.0D);
    if (paramPoint == null)
    {
      Rectangle localRectangle = getMarkupBean().getDeviceExtents();
      if (localRectangle != null)
      {
        localPAN_CtlPoint.x = (localRectangle.x + localRectangle.width / 2);
        localPAN_CtlPoint.y = (localRectangle.y + localRectangle.height / 2);
      }
    }
    else
    {
      localPAN_CtlPoint.x = paramPoint.x;
      localPAN_CtlPoint.y = paramPoint.y;
    }
    // The symbol's frame is a 50-by-50 device square starting at the anchor, so an anchor of
    // (60,50) spans to (110,100). The range goes through deviceToWorld before the rectangle is
    // built from it.
    PAN_CtlRange localPAN_CtlRange = new PAN_CtlRange(localPAN_CtlPoint.x, localPAN_CtlPoint.y, localPAN_CtlPoint.x + 50.0D, localPAN_CtlPoint.y + 50.0D);
    getMarkupBean().deviceToWorld(localPAN_CtlRange);
    PAN_Rectangle localPAN_Rectangle = new PAN_Rectangle(localPAN_CtlRange);
    SymbolSpec localSymbolSpec = new SymbolSpec(getMarkupBean().getMarkupEntitySpec(), localPAN_Rectangle, "", paramArrayOfByte);
    localSymbolSpec.setIsotropic(paramBoolean);
    String str1 = getMarkupBean().getMarkupEntityName();
    // The entity class and mode are saved here and restored in finally, so add mode lasts only for
    // this one insert, even if it throws.
    char c = getMarkupBean().getActionMode();
    try
    {
      getMarkupBean().setMarkupEntityClass(getEntityClassName());
      getMarkupBean().setActionMode('A');
      getMarkupBean().addMarkupEntity(localSymbolSpec);
    }
    finally
    {
      getMarkupBean().setMarkupEntityClass(str1);
      getMarkupBean().setActionMode(c);
    }
  }

  public void createSymbol(Point paramPoint, String paramString, Property paramProperty, boolean paramBoolean)
  {
    // Nothing is placed while the bean is in add mode and the active layer is hidden.
    if ((getMarkupBean() != null) && (getMarkupBean().getActionMode() == 'A') && (!getMarkupBean().getActiveMarkupLayer().isVisible()))
      return;
    if (paramPoint == null)
      return;
    // The point arrives in screen coordinates and is shifted by the graphic source's screen
    // location. translate changes the caller's Point object. Points outside the source are
    // dropped.
    Point localPoint = getPerformersGraphicSource().getLocationOnScreen();
    paramPoint.translate(-localPoint.x, -localPoint.y);
    if (!getPerformersGraphicSource().contains(paramPoint))
      return;
    Property[] arrayOfProperty;
    // The symbol is named by the first Name child of the property. A missing bean, library or
    // property, or no Name child, only produces a message.
    if ((getMarkupBean() == null) || (paramString == null) || (paramProperty == null) || ((arrayOfProperty = paramProperty.getChildrenWithName("Name")) == null) || (arrayOfProperty.length <= 0))
    {
      Messages.msg("Unrecognised symbol " + paramProperty + " in library " + paramString);
    }
    else
    {
      Object localObject = getPerformer().getPropertyObject(createSymbolProperty(paramString, arrayOfProperty[0].getValue()));
      // Results that are not byte arrays, including null, are ignored without a message.
      if ((localObject instanceof byte[]))
        addSymbol(paramPoint, (byte[])localObject, paramBoolean);
    }
  }

  private void createDialog()
  {
    this.symbolDialog = new SymbolLibraryDialog(getFrame(), this);
    addDialogListener(this.symbolDialog);
  }

  public void viewActivated()
  {
    super.viewActivated();
    // The next activation builds a new dialog for the current frame.
    this.symbolDialog = null;
  }

  public void onMarkupEvent(MarkupEvent paramMarkupEvent)
  {
    if (paramMarkupEvent.getEvent() == MarkupEvent.ONMODECHANGED)
    {
      char c = ((Character)paramMarkupEvent.getParameter()).charValue();
      // The dialog closes when the mode leaves 'A', or stays 'A' for a different entity class. For
      // example, switching to polygon adding closes it.
      if ((c != 'A') || ((c == 'A') && (!getMarkupBean().getMarkupEntityName().equals(this.symbolEntityClass))))
      {
        if (this.symbolDialog != null)
          this.symbolDialog.close();
      }
    }
    super.onMarkupEvent(paramMarkupEvent);
  }

  protected void onDialogClosing()
  {
    setButtonsSelected(false);
    MarkupBean localMarkupBean = getMarkupBean();
    // Select mode is restored only if the bean is still adding symbols, so a mode set by another
    // action is kept.
    if ((localMarkupBean.getActionMode() == 'A') && (localMarkupBean.getMarkupEntityName().equals(this.symbolEntityClass)))
      localMarkupBean.setActionMode('S');
    this.symbolDialog = null;
  }
}
