package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;

/** -----------------------------------------------------------------------------
 * Provides a modify menu item that changes the line style of an
 *  entity.
 */
public class MrkActionModifyLineStyle extends MrkActionModifyProperty {
  /**
   * Holds the definition of the line style names. The styles correspond position
   *  wise to the values in <I>lineTypes</I>.
   */
  private static final String[] styleNames = {
    "Solid", "Dot1", "Dot2", "Dot3", "Dot4", "Arcs", "Saw"
  };
  /**
   * Holds the definition of the line style values. The values correspond
   *  position wise to the names in <I>styleNames</I>
   */
  private static final int[] lineTypes = {
    0,
    1,
    2,
    3,
    4,
    6,
    7
  };
  /**
   * The line style of the currently selected entity.
   */
  private int lineStyle = 0;
  /**
   * The line style that the user has selected from the menu when changes are
   *  not applied immediately.
   */
  private int selectedLineStyle = 0;
  private static final int DEFAULT_CHOICE = 2;

  /** ---------------------------------------------------------------------------
   * Constructs a new <I>MrkActionModifyLineStyle</I> object.
   */
  public MrkActionModifyLineStyle() {
    super("MODIFY_LINE_STYLE_RMB", "MODIFY_LINE_STYLE",
          "MODIFY_LINE_STYLE_RMB",
          new String[] {"LINE_STYLE_SOLID", "LINE_STYLE_DOT1",
          "LINE_STYLE_DOT2", "LINE_STYLE_DOT3",
          "LINE_STYLE_DOT4", "LINE_STYLE_ARCS",
          "LINE_STYLE_SAW"}
    );
    setItemView((byte) 0, 3);
    setExclusion(false);
    setCheckboxes(true);
  }

  /**---------------------------------------------------------------------------
   * Gets the line style of the currently selected entity.
   * @return The line style of the currently selected entity.
   * @see #lineStyle
   */
  public int getLineStyle() {
    return lineStyle;
  }

  /**---------------------------------------------------------------------------
   * Sets the line style of the currently selected entity.
   * @param style The line style of the currently selected entity.
   * @see #lineStyle
   */
  public void setLineStyle(int style) {
    lineStyle = style;
  }

  /**---------------------------------------------------------------------------
   * Gets the line style that the user has selected from the menu.
   * @return The line style that the user has selected from the menu.
   * @see #selectedLineStyle
   */
  public int getSelectedLineStyle() {
    return selectedLineStyle;
  }

  /**-------------------------------------------------------------------------
   * Sets the line style that the user has selected from the menu.
   * @param selectedLineStyle The line style that the user has selected from
   *                          the menu.
   * @see #selectedLineStyle
   */
  public void setSelectedLineStyle(int selectedLineStyle) {
    this.selectedLineStyle = selectedLineStyle;
  }

  /**-------------------------------------------------------------------------
   * Changes the line style of the currently selected entity.
   *
   * @param choice The position of the new line style within the array
   *               <I>lineTypes</I>.
   */
  @Override
  public void choiceAction(int choice) {
    // Negative choices are ignored so that a deselected or empty combo state does not change the
    // style; larger values are clamped below instead.
    if (choice < 0)
      return;
    setExclusiveChoice(choice);
    int max = lineTypes.length - 1;
    // Clamps to the last entry, so any choice past the table picks "Saw" (type 7) rather than
    // indexing out of bounds.
    choice = Math.min(choice, max);
    // Choice positions map to line type codes through the table, and type 5 has no entry, so from
    // position 5 on the index and the code differ (position 5 gives 6).
    int lineType = lineTypes[choice];
    if (!isApplyImmediately()) {
      setSelectedLineStyle(lineType);
    } else {
      // Modify the current line style specification.
      MarkupEntitySpec spec = getCurrentSpec();
      spec.setLineType(lineType);
      // Set the new line style specification values in the MarkupBean.
      spec.setMask(16);
      applySpec(spec);
      // Now update the MarkupEntitySpec.
      spec.setMask(-1);
      // The bean's default spec is updated as well, so entities drawn after this use the new
      // style, not only the selection.
      getMarkupBean().getMarkupEntitySpec().setLineType(lineType);
      lineStyle = lineType;
      // If the MarkupBean is in the Apply state then reset it and refresh
      //  the choices.
      if (getMarkupBean().getActionMode() == 'A') {
        // Re-entering Apply mode without its side effect resets the bean's apply state before the
        // choices are refreshed.
        getMarkupBean().setActionMode('A', false);
        updateData();
      }
      MarkupBean markupBean = getMarkupBean();
      // Event 16 is broadcast so other listeners, including this action's own onMarkupEvent,
      // resynchronise with the changed spec.
      MarkupEvent event = new MarkupEvent(markupBean,
                                          16,
                                          markupBean.getActiveMarkup());
      markupBean.getMarkupBroadcaster().notifyListeners(event);
    }
  }

  /**--------------------------------------------------------------------------
   * Sets the state of the combo after a choice has been made in the combo.
   */
  public void updateComboChoice() {
    updateChoiceState();
  }

  /**--------------------------------------------------------------------------
   * Synchronizes the menu action with the currently selected item
   */
  @Override
  public void updateData() {
    MarkupEntitySpec spec = getCurrentSpec();
    MarkupBean markupBean = getMarkupBean();
    // Nothing is done until both the bean and a spec exist.
    if (markupBean != null && spec != null) {
      // Only with no selection and outside Apply mode is the stored style pushed into the default
      // spec and shown; a selected entity's own style is set through updateChoiceState instead.
      if (markupBean.getActionMode() != 'A' &&
          markupBean.selectionGetEntity() == null) {
        spec.setLineType(lineStyle);
        setExclusiveChoice(indexOfLineType(spec.getLineType()));
      }
    }
  }

  /**--------------------------------------------------------------------------
   * Return the index of a style type
   *
   * @param lineType The style code
   */
  private int indexOfLineType(int lineType) {
    for (int i = 0; i < lineTypes.length; i++) {
      if (lineTypes[i] == lineType)
        return i;
    }
    // Unknown codes fall back to position 0 (Solid) rather than -1, so callers never pass a
    // negative index on.
    return 0;
  }

  /**--------------------------------------------------------------------------
   * Sets the state of the combo when a selection is made from the markup view
   */
  private void updateChoiceState() {
    MarkupEntitySpec spec = getCurrentSpec();
    int intLineType = -1;
    // A group is shown with a single choice only when every child has the same line type.
    if (getMarkupBean().selectionIsGroup()) {
      // loop through the selected group and check whether all items have
      // the same line type
      setEnabledAllChoices(true);
      MarkupEntity[] entities = spec.getChildren();
      // A null child array counts as an empty group, leaving intLineType at -1 and so selecting
      // position 0.
      int numEntities = (entities == null) ? 0 : entities.length;
      MarkupEntitySpec childSpec;
      for (int i = 0; i < numEntities; i++) {
        childSpec = getMarkupBean().getMarkupEntitySpec(entities[i]);
        // The first child only records its type; from the second on, a mismatch ends the scan.
        if ((intLineType >= 0) && intLineType != childSpec.getLineType()) {
          // if the group has different line types set the style menu
          // to no selection
          if (!isApplyImmediately())
            setChoice(indexOfLineType(intLineType));
          else
            deselectChoices();
          return;
        }
        intLineType = (int)
            Math.rint(childSpec.getLineType());
      }
    } else {
      // get the line type
      int lineType = spec.getLineType();
      intLineType = lineType;
      String className = getMarkupBean().getMarkupEntityName();
      // use the class of the selected entity if there is one
      MarkupEntity entity = getMarkupBean().selectionGetEntity();
      if (entity != null)
        className = entity.getClass().getName();
      if (entity != null && className != null) {
        setEnabledAllChoices(false);
        // Most entities may use every style except the last two (Arcs and Saw); the listed shape
        // classes, and an unrotated text box, may use all seven.
        int maxIndex = styleNames.length - 2;
        if (className.equalsIgnoreCase("com.melsanor.markupbean.MarkupPolygon") ||
            className.startsWith("com.melsanor.markupbean.MarkupRectangle") ||
            className.equalsIgnoreCase("com.melsanor.markupbean.MarkupCircle") ||
            (className.equalsIgnoreCase("com.melsanor.markupbean.MarkupTextBox") &&
             !getMarkupBean().getPageTransform().isRotated())
           ) {
          // These entities allow all line styles
          maxIndex += 2;
        } else
          if (getChoice(maxIndex) || getChoice(maxIndex + 1))
            intLineType = 0;
        // Choices are disabled first and then re-enabled up to maxIndex, so the tail stays
        // disabled for restricted entities.
        for (int i = 0; i < maxIndex; i++)
          setEnabledChoice(i, true);
      } else
        setEnabledAllChoices(true);
    }
    // select the choice matching the line type
    setExclusiveChoice(indexOfLineType(intLineType));
  }

  /**--------------------------------------------------------------------------
   * Sets the state of the combo when an event from another class changes the
   * MarkupEntitySpec
   * @param evt The MarkupEvent that has been sent to the menu action
   */
  @Override
  public void onMarkupEvent(MarkupEvent evt) {
    // Events 3 and 4 only fall through to the refresh at the end; 8, 16 and 23 re-read the bean's
    // default line type into lineStyle first.
    switch (evt.getEvent()) {
    case 3:
    case 4:
      break;
    case 6:
      // Event 6 carries the new action mode as a Character; 'D' always disables the action.
      Character mode = (Character) evt.getParameter();
      if (mode.charValue() == 'D') {
        setEnabled(false);
      } else {
        boolean state = MrkActionAbstractMenu.getDefaultEnableValue(evt.getParameter());
        setEnabled(state);
        if (state) {
          if (mode.charValue() == 'A') {
            // restore the stored line style when entering the apply mode
            if (getMarkupBean().getMarkupEntitySpec().getLineType() != lineStyle) {
              getMarkupBean().getMarkupEntitySpec().setLineType(lineStyle);
              setExclusiveChoice(indexOfLineType(lineStyle));
              getMarkupBean().setActionMode('A', false);
            }
          }
        }
      }
      break;
    case 8:
      lineStyle = getMarkupBean().getMarkupEntitySpec().getLineType();
      return;
    case 16:
      lineStyle = getMarkupBean().getMarkupEntitySpec().getLineType();
      updateChoiceState();
      return;
    case 23:
      lineStyle = getMarkupBean().getMarkupEntitySpec().getLineType();
      updateData();
      return;
    default:
      return;
    }
    // the markup bean may not be available
    MarkupBean mb = getMarkupBean();
    if (mb != null) {
      updateChoiceState();
    }
  }

  /**---------------------------------------------------------------------------
   * Enable/Disable the combo box and the menu item associated with the combo
   * box.
   * @param enabled  True enabled, false disabled
   */
  @Override
  protected void setEnabled(boolean enabled) {
    // The action stays disabled whenever no active layer exists, whatever the caller asks for.
    super.setEnabled(enabled && hasActiveLayer());
  }
}
