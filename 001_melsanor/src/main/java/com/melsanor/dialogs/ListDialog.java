package com.melsanor.dialogs;

import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

/**
 * Basic dialog that contains a titled panel with a list.
 */
public abstract class ListDialog
   extends VueBasicDialog
{
   /** Width of the list. */
   private static final int LIST_WIDTH = 204;

   /** Height of the list. */
   private static final int LIST_HEIGHT = 128;

   /** List. */
   protected CList list = GUIFactory.createList();

   /** Title of the internal panel. */
   private String panelTitle = null;

   /** Panel that contains list. */
   private CPanel contentPanel;

   /** Flag to enable or disable the action on double click. */
   private boolean doubleClickEnabled = true;

   /**
    * Constructor.
    * 
    * @param frame   reference to the VueFrame that the dialog will be
    *                centered on
    * @param title   title of the dialog
    * @param panelTitle title of the panel
    * @param buttons text labels (or resource keys) for the row of buttons
    */
   public ListDialog(VueFrame frame, String title, String panelTitle,
      String[] buttons)
   {
      super(frame, title, buttons, false);

      // The title is only stored here; it is used when buildDialog creates the titled panel.
      this.panelTitle = panelTitle;
   }

   /**
    * Constructor.
    * 
    * @param frame   reference to the VueFrame that the dialog will be
    *                centered on
    * @param title   title of the dialog
    * @param panelTitle title of the panel
    * @param buttons text labels (or resource keys) for the row of buttons
    * @param secondaryButtons text labels (or resource keys) for the second row
    *                of buttons
    * @param useNorth   whether to use the north area of the dialog
    */
   public ListDialog(VueFrame frame, String title, String panelTitle,
      String[] buttons, String[] secondaryButtons, boolean useNorth)
   {
      super(frame, title, buttons, secondaryButtons, useNorth);

      this.panelTitle = panelTitle;
   }

   /** {@inheritDoc} */
   protected void buildDialog()
   {
      // The superclass builds its frame first, so the list panel is added into a dialog that
      // already exists; addCenterComponent needs that.
      super.buildDialog();

      // create scrollpane
      CScrollPane scrollPane = GUIFactory.createScrollPane();
      // The cast is needed because the factory types are not declared as AWT components.
      scrollPane.setViewportView((Component) list);
      // The preferred size fixes the visible list area at 204 by 128 pixels whatever the item
      // count; longer lists scroll.
      scrollPane.setPreferredSize(new Dimension(LIST_WIDTH, LIST_HEIGHT));

      // create panel
      CPanel panel = createTitledPanel(panelTitle);
      panel.setLayout(new BorderLayout());
      panel.add((Component) scrollPane, BorderLayout.CENTER);

      // create main content panel
      contentPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
      contentPanel.add((Component) panel, BorderLayout.CENTER);
      // contentPanel is null until buildDialog runs, so getContentPanel returns null before that.
      addCenterComponent(contentPanel);

      // perform the selected action when the list is double-clicked
      list.addMouseListener(new DoubleClickListener(this));
   }

   /**
    * Set items in the list.
    * 
    * @param items      the items to be displayed
    */
   public void setItems(Vector items)
   {
      // display items
      list.setListData(items);
   }

   /**
    * Set items in the list.
    * 
    * @param items      the items to be displayed
    */
   public void setItems(Object[] items)
   {
      // display items
      list.setListData(items);
   }

   /**
    * Select a item in the list.
    * 
    * @param item selected item
    */
   public void selectItem(String item)
   {
      // The second argument scrolls the list so that the selected item is visible.
      list.setSelectedValue(item, true);
   }

   /**
    * Retrieve selected item in the list if any or null if none selected.
    * 
    * @return selected item
    */
   public Object getSelectedItem()
   {
      return list.getSelectedValue();
   }
   
   /**
    * Retrieve selected index in the list. 
    * 
    * @return selected index, -1 if none selected.
    */
   public int getSelectedIndex()
   {
      return list.getSelectedIndex();
   }

   /**
    * Retrieve panel that contains the list.
    * 
    * @return CPanel
    */
   protected CPanel getContentPanel()
   {
      return contentPanel;
   }

   /**
    * Sets whether double click action should be enabled for the list or
    * not.
    * 
    * @param doubleClickEnabled true enables action, false disables action
    */
   protected void setDoubleClickEnabled(boolean doubleClickEnabled)
   {
      this.doubleClickEnabled = doubleClickEnabled;
   }

   /**
    * Checks whether the list responds to double click or not.
    * 
    * @return doubleClickEnable true/false
    */
   protected boolean isDoubleClickEnabled()
   {
      return doubleClickEnabled;
   }
}
