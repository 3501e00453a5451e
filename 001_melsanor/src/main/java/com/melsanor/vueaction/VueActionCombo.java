/*
 * Abstract toolbar action that shows a fixed-size combo box and passes each user selection, as an
 * index, to choiceAction, which subclasses override. The combo box is created on the first
 * addViewToContext call and reused afterwards. Until then setEnabled, setChoice, resetValues,
 * setPreferredSize and setValues do nothing. setValues replaces all items and widens the combo to
 * fit the longest text, while updatingValues keeps actionPerformed from reacting.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

public abstract class VueActionCombo extends VueActionAbstractMenu
{
  /**
   * Initial size in pixels, set as minimum, preferred and maximum; setValues later changes only
   * the preferred width.
   */
  private static final int COMBO_HEIGHT = 20;
  private static final int COMBO_WIDTH = 110;
    
  protected CComboBox comboBox = null;
  private String optionalResource = null;
  private String toolTipText = null;
  
  /**
   * True while setValues refills the combo, so selection events raised by removing and adding
   * items do not reach choiceAction.
   */
  private boolean updatingValues = false;

  public VueActionCombo(String tipResources)
  {
    this(tipResources,null);
  }

  /**
   * The first part of the tipResources resource becomes the tooltip; optionalResources is only
   * stored.
   */
  public VueActionCombo(String tipResources,String optionalResources)
  {
    super();
    this.optionalResource = optionalResources;
    comboBox = null;
    toolTipText = null;
    parseResources(tipResources);
  }

  /**
   * Only CToolBar contexts are handled. The same combo instance, with the tooltip parsed in the
   * constructor, is added to each toolbar.
   */
  public void addViewToContext(Object context, String key)
  {
    if (context instanceof CToolBar)
    {
      registerContext(context);

      // Create the combo box on first use
      if (comboBox==null)
      {
        comboBox = GUIFactory.createComboBox();
        comboBox.addActionListener(this);
        comboBox.setToolTipText(toolTipText);

        Dimension size = new Dimension(COMBO_WIDTH, COMBO_HEIGHT);
        comboBox.setMaximumSize(size);
        comboBox.setPreferredSize(size);
        comboBox.setMinimumSize(size);
      }
      
      ((CToolBar)context).add(comboBox);
    }
  }

  public void removeViewFromContext(Object context)
  {
    if (context instanceof CToolBar)
    {
      if (comboBox != null)
        ((CToolBar)context).remove(comboBox);
    }
  }

  /**
   * Ignored until the combo exists.
   */
  public void setEnabled(boolean value)
  {
    if (comboBox!=null)
    {
      comboBox.setEnabled(value);
    }
  }
  
  /**
   * A null or empty name leaves toolTipText null; otherwise only the first part of the loaded
   * buffer is kept.
   */
  protected void parseResources(String resource)
  {
    StringBuffer options = null;
    StringBuffer tips = null;

    if (resource != null && !resource.equals(""))
    {
      tips = Resources.loadStringBuffer(resource);
      toolTipText = Resources.nextPart(tips);
    }
  }

  /**
   * Called only from actionPerformed, when the combo is the event source and so exists.
   */
  private int getSelectedChoice()
  {
    return comboBox.getSelectedIndex();
    
  }

  private void selectChoice(int currentChoice)
  {
    if (comboBox!=null)
    {
      comboBox.setSelectedIndex(currentChoice);
    }
  }

  protected CComboBox getCombo()
  {
    return comboBox;
  }

  
  /**
   * Handles all menu selection events.
   * @param event the event object to be processed.
   */
  public void actionPerformed(ActionEvent event)
  {
    if (updatingValues)
      return;

    Object sourceObject = event.getSource();
    // instanceof already rejects null, and any other source is only logged.
    if (sourceObject!=null && sourceObject instanceof CComboBox)
    {
      choiceAction(getSelectedChoice());
    } 
    else
    {
      Messages.error("Null source received from event " + event);
    }
  }

  /**
   * Selects the item at the given index.
   * @param value the index of the item to select.
   */
  public final void setChoice(int value)
  {
    selectChoice(value);
  }

  /**
   * Removes all items from this choice.
   */
  public final void resetValues()
  {
    if (comboBox!=null)
    {
      comboBox.removeAllItems();
    }
  }

  public final void setPreferredSize(Dimension size)
  {
    if (comboBox != null)
      comboBox.setPreferredSize(size);
  }

  /**
   * A null or empty vector becomes a null array, which leaves the combo cleared.
   */
  public final void setValues(Vector values)
  {
    Object[] objects = null;

    if (values != null && values.size() > 0)
    {
      objects = new Object[values.size()];
      values.copyInto(objects);
    }

    setValues(objects);
  }

  public final void setValues(Object[] values)
  {
    int maxSize = 0;

    if (comboBox==null)
    {
      return;
    }
    
    // Set before resetValues so that removal events are ignored too.
    updatingValues = true;

    resetValues();

    // Mark the combo's layout as invalid while its items are replaced.
    comboBox.invalidate();

    if (values != null)
    {
      for (int i = 0; i < values.length; i++)
      {
        if (values[i] != null)
        {
          comboBox.addItem(values[i]);

          // Null entries are skipped, and width is measured with the combo's own font.
          int width = comboBox.getFontMetrics(comboBox.getFont()).stringWidth(values[i].toString());

          if (maxSize < width)
            maxSize = width;
        }
      }

      // Preferred width becomes the widest text, capped at 200 pixels, plus the width of "XXXXX".
      // Example: a widest item of 260 pixels gives 200 plus that width. Height is kept, and
      // nothing changes when no item was added.
      if (maxSize > 0)
      {
        if (maxSize > 200)
          maxSize = 200;
        Dimension newSize = comboBox.getPreferredSize();

        newSize.width = maxSize + comboBox.getFontMetrics(comboBox.getFont()).stringWidth("XXXXX");
        comboBox.setPreferredSize(newSize);
      }
    }

    updatingValues = false;
  }

  /**
   * Default does nothing; subclasses receive the combo's selected index.
   */
  public void choiceAction(int currentChoice)
  {
    
  }
}
