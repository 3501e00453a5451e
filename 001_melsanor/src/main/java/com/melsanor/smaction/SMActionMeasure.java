/*
 * Drives a measure dialog from a menu of eight checkbox choices: item 0 opens or closes the
 * dialog, and items 1 to 7 stand for dialog pages 0 to 6. Opening saves the current 3D selection,
 * and onDialogClosing restores it and clears the dialog reference. While the dialog is showing,
 * model events and end-of-paint drawing go to it, and its change events re-check the menu item for
 * its current page. File, page, markup and conflicting-operation events close it.
 */
package com.melsanor.smaction;

import com.melsanor.core.MeasureInfo;
import com.melsanor.gui.CChangeListener;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.MeasureDialog;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareInternalFrame;

import java.awt.Graphics;
import java.util.EventObject;

public class SMActionMeasure extends VueActionMultiMenu implements CChangeListener {
  /**
   * Index i here and in labels is menu choice i, and the dialog page for choice i is i - 1.
   */
  private static final String[] actionIds =
      {"SMVIEW_MEASURE",
      "SMVIEW_MEASURE_DISTANCE", "SMVIEW_MEASURE_ANGLE",
      "SMVIEW_MEASURE_ARC", "SMVIEW_MEASURE_MINDISTANCE",
      "SMVIEW_MEASURE_VERTEX", "SMVIEW_MEASURE_LENGTH",
      "SMVIEW_MEASURE_SURFACE"};

  private static final String[] labels = new String[] {"Measure", "Distance", "Angle", "Arc",
        "MinDistance", "Vertex", "Length", "Surface"};

  private MeasureDialog dialog = null;

  /**
   * Page kept from the last close and reopened when the parent item 0 is chosen.
   */
  private int selectedIndex = 0;

  /**
   * Selection taken when the dialog is first opened and put back in onDialogClosing.
   */
  private VueEntity savedSelection[] = null;

  public SMActionMeasure() {
    super(null, actionIds, labels);
    setCheckboxes(true);
    setViewListener(true);
    setModelListener(true);
    setMarkupListener(true);
  }

  /**
   * Only the first call builds and opens the dialog and saves the selection; later calls just
   * switch page. Either way choice 0 is checked and any markup entity being created is aborted.
   */
  private void openDialog(boolean modal, int selectionIndex) {
    if (dialog == null) {
      Vue3DController controller = getPerformer()
          .getController().get3DController();

      savedSelection = controller.getSelector().get();

      dialog = new MeasureDialog(getFrame());
      addDialogListener(dialog);
      dialog.addChangeListener(this);
      dialog.open(modal, selectionIndex);
    } else {
      dialog.setSelectedIndex(selectionIndex);
    }
    setChoice(0, true);

    if (getMarkupBean() != null) {
      getMarkupBean().entityCreationAborted();
    }

    notifyOperationChanged(2, 5);
  }

  /**
   * Unchecks the parent and the current page item, keeps the page for the next open, restores the
   * saved selection and clears the dialog. Because dialog is already null when notifyMeasureEvent
   * runs, the closing event carries -1 as the selected page.
   */
  protected void onDialogClosing() {
    setChoice(0, false);

    if (dialog == null) {
      return;
    }

    selectedIndex = dialog.getSelectedIndex();

    setChoice(selectedIndex + 1, false);

    notifyOperationChanged(3, 5);

    Vue3DController controller = getPerformer()
        .getController().get3DController();

    controller.getSelector().set(savedSelection);
    savedSelection = null;

    dialog = null;

    if (getPerformer().is3dPage()) {
      notifyMeasureEvent(new MeasureInfo(1, 2));
    }
  }

  private void closeDialog() {
    if (dialog == null) {
      return;
    }
    dialog.close();
  }

  public void notifyMeasureEvent(MeasureInfo info) {
    int selection = -1;
    if (dialog != null) {
      selection = dialog.getSelectedIndex();
    }

    info.addInfo(0, new Integer(selection));

    VueModelEvent event = new VueModelEvent(
        VueModelEvent.ONMEASUREEVENTS, null, null, info);
    getPerformer().getVueEventBroadcaster().notifyListeners(event);
  }

  /**
   * With no dialog, choice 0 reopens the last page (selectedIndex 2 opens page 2 and checks item
   * 3), and choice 3 opens page 2 directly. With a dialog open, choosing the parent or the page
   * already selected closes it; any other item switches page, so choosing item 4 on page 1 moves
   * to page 3.
   */
  public void choiceAction(int index) {
    if (dialog == null) {
      if (index == 0) {
        openDialog(false, selectedIndex);
        setChoice(selectedIndex + 1, true);
      } else {
        openDialog(false, index - 1);
      }
      return;
    }

    setChoice(dialog.getSelectedIndex() + 1, false);

    if (index == 0 || index == dialog.getSelectedIndex() + 1) {
      closeDialog();
    } else {
      dialog.setSelectedIndex(index - 1);
    }
  }

  public void onFileEvent(VueEvent event) {
    switch (event.getEvent()) {
    case VueEvent.ONACTIVEVIEW:
      setEnabled(true);
      setEnabledByCurrentState();
      // A compare frame keeps the dialog open and passes the event to its current page; any other
      // active view falls through to the close below.
      if (getFrame().getActiveView() instanceof CompareInternalFrame) {
        if (dialog != null) {
          dialog.getSelectedPage().onActiveView(event);
        }
        break;
      }
    case VueEvent.ONSETFILE:
    case VueEvent.ONSETPAGE:
      closeDialog();
      break;
    case VueEvent.ONSETTINGFILE:
      setEnabled(false);
      break;
    }
  }

  public void onViewEvent(VueEvent event) {
    if (getPerformer() == null || !getPerformer().is3dPage()) {
      return;
    }

    switch (event.getEvent()) {
    case VueEvent.ONENDPAINT:
      // Draws only on the performer's own end-paint event that carries a Graphics parameter.
      if (dialog != null
          && dialog.isShowing() && event.getSource() == getPerformer()
          && event.getParameter() instanceof Graphics) {
        dialog.draw((Graphics) event.getParameter());
      }
      break;
    default:
      super.onViewEvent(event);
      break;
    }
  }

  protected int getFeature() {
    return 5;
  }

  protected void onConflictOpInvoked(int opId) {
    closeDialog();
  }

  protected void onConflictOpPerforming(int opId) {
    closeDialog();
  }

  public void onMarkupEvent(VueEvent event) {
    if (event.getEvent() == VueEvent.ONENTERMARKUPMODE
        || event.getEvent() == VueEvent.ONEXITMARKUPMODE) {
      closeDialog();
    }
  }

  public void onModelEvent(VueModelEvent event) {
    if (getPerformer() == null || !getPerformer().is3dPage()) {
      return;
    }

    // While the dialog shows, these model events go only to it and the superclass is not called.
    if (dialog != null && dialog.isShowing()) {
      if (event.getType() == VueModelEvent.ONENTITYCHANGED) {
        dialog.onEntityChanged();
      } else if (event.getType() == VueModelEvent.ONCOORDINATESYSTEMCHANGED) {
        dialog.onCoordinateSystemChanged();
      } else if (event.getType() == VueModelEvent.ONSELECTIONCHANGED) {
        dialog.onSelectionChanged();
      }
    } else {
      super.onModelEvent(event);
    }
  }

  /**
   * Clears items 1 to 7 and then checks the one for the dialog's current page, so among the page
   * items only that one stays checked; item 0 is left as it is.
   */
  public void stateChanged(EventObject e) {
    if (dialog != null) {
      // Clear all
      for (int i = 1; i < labels.length; i++) {
        setChoice(i, false);
      }
      dialog.stateChanged(e);
      setChoice(dialog.getSelectedIndex() + 1, true);
    }
  }
}
