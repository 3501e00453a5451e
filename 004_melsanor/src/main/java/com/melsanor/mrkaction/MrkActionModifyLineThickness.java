package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.LineThicknessDialog;

/** -----------------------------------------------------------------------------
 * Provides a menu item that allows the user to modify the line thickness of
 *  the drawn Markup entities. There are five predefined line widths that the
 *  user can select from and a custom item that the user can use to select a
 *  custom line width from a dialog box.
 */

public class MrkActionModifyLineThickness extends MrkActionModifyProperty {
  /**
   * The line thickness that the user has selected from the menu when changes
   * are not applied immediately.
   */
  private double selectedLineWidth = 1.0;
  /**
   * Whether <I>selectedLineWidth</I> is a custom value selected by the user
   * from a dialog box. The custom value is not added to this menu.
   */
  private boolean customLineWidth = false;

  /**
   * Whether the choices have been synchronized with the selection once.
   */
  private boolean choicesLoaded = false;

  /****************************************************************************
   * Constructs a new <I>MrkActionModifyLineThickness</I> object.
   */
  public MrkActionModifyLineThickness() {
    super("MODIFY_LINE_THICKNESS_RMB", "MODIFY_LINE_THICKNESS",
          "MODIFY_LINE_THICKNESS_RMB",
          new String[] {"LINE_THICKNESS_ONE", "LINE_THICKNESS_TWO",
          "LINE_THICKNESS_THREE", "LINE_THICKNESS_FOUR",
          "LINE_THICKNESS_FIVE", "LINE_THICKNESS_CUSTOM"}
    );
    setItemView((byte) 0, 3);
    setExclusion(false);
    setCheckboxes(true);
  }

  /****************************************************************************
   * Changes the line thickness of the currently selected entity.
   * @param choice The position of the chosen line thickness in the menu.
   */
  @Override
  public void choiceAction(int choice) {
    setExclusiveChoice(choice);
    double lineWidth = -1;
    // The last menu entry is the custom choice; any index at or past it is treated as custom.
    if (choice >= getChildCount() - 1) {
      // The user has selected a custom line width.
      setCustomLineWidth(true);
      // Without immediate apply no dialog is shown; the current width of the selection is only
      // recorded and announced, taking the group's first child as representative.
      if (!isApplyImmediately()) {
        if (getMarkupBean().selectionIsGroup()) {
          MarkupEntitySpec spec = getCurrentSpec();
          MarkupEntity[] entities = spec.getChildren();
          // Assumes a selected group always has at least one child; an empty child array would
          // throw here.
          MarkupEntitySpec specAt = getMarkupBean().getMarkupEntitySpec(entities[0]);
          lineWidth = specAt.getLineWidth();
        } else {
          lineWidth = getCurrentSpec().getLineWidth();
        }
        setSelectedLineWidth(lineWidth);
        notifyMarkupChanged();
        return;
      } else {
        LineThicknessDialog dialog = new LineThicknessDialog(getFrame());
        dialog.show();
        // A cancelled dialog leaves the selection and the stored default unchanged.
        if (!dialog.getResult())
          return;
        lineWidth = dialog.getLineWidth();
      }
    } else {
      // non custom choices which are selected 1, 2, 3, 4, 5
      setCustomLineWidth(false);
      // Preset positions 0 to 4 map to widths 1 to 5, e.g. choice 2 gives width 3.
      lineWidth = choice + 1;
    }
    if (!isApplyImmediately()) {
      setSelectedLineWidth(lineWidth);
    } else {
      // Save the lineWidth setting as the new default.
      getProfile().addDouble("Markup Options", "LineThickness", lineWidth);
      MarkupEntitySpec spec = getCurrentSpec();
      if (spec != null) {
        spec.setLineWidth(lineWidth);
        spec.setLineWidthAbsolute(true);
        // The mask limits applySpec to the width fields; it is reset to -1 so the spec is complete
        // again for later use.
        spec.setMask(40);
        applySpec(spec);
        spec.setMask(-1);
      }
      // The bean's default spec is updated too, so later drawn entities use this width as an
      // absolute value.
      getMarkupBean().getMarkupEntitySpec().setLineWidth(lineWidth);
      getMarkupBean().getMarkupEntitySpec().setLineWidthAbsolute(true);
      // If the MarkupBean is in the Apply state then reset it and refresh
      //  the choices.
      if (getMarkupBean().getActionMode() == 'A') {
        getMarkupBean().setActionMode('A', false);
        updateData();
      }
    }
  }

  /****************************************************************************
   * Sets the item view depending on whether changes are applied immediately.
   */
  public void setItemViewPriority() {
    // The item view depends on the apply mode and must be called again whenever that mode changes.
    if (!isApplyImmediately())
      setItemView((byte) 3, 2);
    else
      setItemView((byte) 0, 1);
  }

  /****************************************************************************
   * Sets the line thickness that the user has selected from the menu.
   * @param selectedLineWidth The line thickness that the user has selected from
   *                          the menu.
   * @see #selectedLineWidth
   */
  public void setSelectedLineWidth(double selectedLineWidth) {
    this.selectedLineWidth = selectedLineWidth;
  }

  /****************************************************************************
   * Gets the line thickness that the user has selected from the menu.
   * @return The line thickness that the user has selected from the menu.
   * @see #selectedLineWidth
   */
  public double getSelectedLineWidth() {
    return selectedLineWidth;
  }

  /****************************************************************************
   * Sets whether the <I>selectedLineWidth</I> is a custom line width
   * selected from a dialog.
   * @param customLineWidth Whether the <I>selectedLineWidth</I> is a custom
   *                        line width selected from a dialog.
   * @see #customLineWidth
   */
  public void setCustomLineWidth(boolean customLineWidth) {
    this.customLineWidth = customLineWidth;
  }

  /****************************************************************************
   * Gets whether the <I>selectedLineWidth</I> is a custom line width
   * selected from a dialog.
   * @return Whether the <I>selectedLineWidth</I> is a custom line width
   *         selected from a dialog.
   * @see #customLineWidth
   */
  public boolean getCustomLineWidth() {
    return customLineWidth;
  }

  /****************************************************************************
   * notifies markup that a change has been made to the Markup
   */
  private void notifyMarkupChanged() {
    MarkupBean markupBean = getMarkupBean();
    if (markupBean != null) {
      MarkupEvent event = new MarkupEvent(markupBean,
                                          16,
                                          markupBean.getActiveMarkup());
      markupBean.getMarkupBroadcaster().notifyListeners(event);
    }
  }

  /**--------------------------------------------------------------------------
   * Synchronizes the menu action with the currently selected item
   */
  @Override
  public void updateData() {
    // Without immediate apply the choices are synchronised only once, so a width the user picked
    // is not overwritten by later selection changes.
    if (isApplyImmediately() || !choicesLoaded) {
      choicesLoaded = true;
      int lineWidth = -1;
      if (getMarkupBean().selectionIsGroup()) {
        // loop through the selected group and check whether all items have
        // the same line width
        MarkupEntitySpec spec = getCurrentSpec();
        MarkupEntity[] entities = spec.getChildren();
        for (int i = 0; i < entities.length; i++) {
          MarkupEntitySpec childSpec = getMarkupBean().getMarkupEntitySpec(entities[i]);
          // Widths are compared after rounding the first child's width; a fractional child width
          // therefore counts as different from its rounded predecessor.
          if ((lineWidth >= 0) && (Math.rint(lineWidth) != childSpec.getLineWidth())) {
            // if the group has different line widths set the thickness menu
            // to no selection
            if (!isApplyImmediately())
              setChoice(Math.max(0, Math.min(lineWidth - 1, getChildCount() - 1)));
            else
              deselectChoices();
            return;
          }
          lineWidth = (int)
              Math.rint(childSpec.getLineWidth());
        }
      } else
        lineWidth = (int) Math.rint(getCurrentSpec().getLineWidth());
      // set the new choice
      setExclusiveChoice(Math.max(0, Math.min(lineWidth - 1, getChildCount() - 1)));
    }
  }

  /**---------------------------------------------------------------------------
   * Enable/Disable the combo box and the menu item associated with the combo
   * box.
   *
   * @param enabled True enabled, false disabled
   */
  @Override
  protected void setEnabled(boolean enabled) {
    super.setEnabled(enabled && hasActiveLayer());
  }
}
