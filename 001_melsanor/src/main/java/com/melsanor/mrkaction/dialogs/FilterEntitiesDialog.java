/*
 * Shows a modal tabbed dialog whose five pages each edit one part of a markup entity filter, and
 * copies the pages' values back into that filter when the user confirms. The constructor only
 * stores its arguments, and `buildDialog` later hands them to the pages. Each page's panel is
 * mapped to its `PropertyPage` in `tabsByComponent`, so the tab loops can go from a tab component
 * back to its page. A tab change is accepted only when the page being left passes
 * `validateProperties`. OK validates the current page and then calls `updateProperties` on every
 * page.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.markupbean.Markup;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.PropertyPage;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Set;

/** 
 * Tabbed dialog for setting up the markup entity filter.
 */
public class FilterEntitiesDialog extends VueBasicDialog
   implements ActionListener, CChangeListener {
   
   /**
    * `tabNames` must hold at least five entries, because `buildDialog` reads indexes 0 to 4.
    * `firstPage` and `lastPage` bound the page range tab.
    */
   public FilterEntitiesDialog(VueFrame frame, String[] tabNames, Set classNames,
                               Set layerNames, int firstPage, int lastPage,
                               Markup[] markups, MrkFilterProperties props) {
      super(frame, "FILTER_ENTITIES");
      this.tabNames = tabNames;
      this.classNames = classNames;
      this.layerNames = layerNames;
      this.minRange = firstPage;
      this.maxRange = lastPage;
      this.markups = markups;
      this.filterProperties = props;
   }

   /**
    * Each page's panel is a direct child of this pane, so `getComponentAt(i)` returns a key of
    * `tabsByComponent`.
    */
   private CTabbedPane tabbedPane = GUIFactory.createTabbedPane();
   
   /**
    * Created in `buildDialog`, so `setProperties`, `selectTab` and the tab loops only work after
    * the dialog has been built.
    */
   private Hashtable tabsByComponent;
   private String[] tabNames = null;
   private Set classNames;
   private Set layerNames;
   private int minRange;
   private int maxRange;
   private Markup[] markups;
   private MrkFilterProperties filterProperties = null;

   /**
    * Build the dialog.
    * @see com.melsanor.dialogs.VueBasicDialog#buildDialog()
    */
   protected void buildDialog() {
      super.buildDialog();
      tabsByComponent = new Hashtable();
      // The tab order fixed by the `addTab` calls below is the index order that `showTab` and
      // `tabNames` rely on.
      addCenterComponentAt((CComponent) tabbedPane, "Center"); 
      addTab(new AuthorFilterPanel(this, tabNames[0], classNames));
      addTab(new EntityFilterPanel(this, tabNames[1], layerNames));
      addTab(new ModifiedDateFilterPanel(this, tabNames[2]));
      addTab(new PageRangeFilterDialog(this, tabNames[3], minRange, maxRange));
      addTab(new LayerFilterPanel(this, tabNames[4], markups));
      // The first page is selected before the change listener is registered, so `currentTab` is
      // already set when `stateChanged` first dereferences it.
      Component tabComp = tabbedPane.getComponentAt(0);
      selectTab(tabComp);
      tabbedPane.addChangeListener(this);
      tabbedPane.setSelectedIndex(0);
      center();
      // Runs last, so every page exists and receives the initial filter values.
      setProperties(filterProperties);
   }

   /**
    * Force the specified tab to be displayed.
    * 
    * @param index the index (0 based) of the tab panel to display
    */
   public void showTab(int index) {
      // The height is set to four thirds of the width before the dialog is shown. For example, a
      // width of 300 gives a height of 400.
      Dimension size = getSize();
      size.height = 4*size.width/3;
      setSize(size);
      Component c = tabbedPane.getComponentAt(index);
      selectTab(c);
      tabbedPane.setSelectedIndex(index);
      show();
   }
   
   /**
    * Load the icon with the specified name from the resources.
    * @param name the name of the icon
    * @return the loaded icon
    */
   public CIcon loadTabIcon(String name) {
      // The resource entry is split into parts. The first part is skipped and the second part is
      // used as the image name.
      StringBuffer sb = Resources.loadDialogStringBuffer(name);
      Resources.nextPart(sb);
      String imageName = Resources.nextPart(sb);
      return IconCache.loadIcon(imageName);
   }

   /**
    * Adds the panels for each tab
    */
   private void addTab(PropertyPage panel) {
      // The panel is registered under its own component, which is the same object the tabbed pane
      // returns later.
      tabsByComponent.put(panel.getPanel(), panel);
      tabbedPane.add((Component) panel.getPanel());
      int index = tabbedPane.getTabCount()-1;
      if (index >= 0) {
         tabbedPane.setTitleAt(index, panel.getTitle());
      }
   }
   
   /**
    * Pass the filter properties to every tab page.
    */
   public void setProperties(MrkFilterProperties props) {
      // Pages are reached through the component map, so only tabs added through `addTab` receive
      // the properties.
      int count = tabbedPane.getTabCount();
      for (int i = 0; i < count; i++) {
         Component c = tabbedPane.getComponentAt(i);
         Object o = tabsByComponent.get(c);
         if (o instanceof PropertyPage) {
            PropertyPage dlg = (PropertyPage)o;
            dlg.setProperties(props);
         }
      }
   }
   
   /*
    * @see com.melsanor.dialogs.VueBasicDialog#buttonAction(int)
    */
   protected void buttonAction(int button) {
      switch (button) {
      case 0:
         // OK does nothing while the current page is invalid, and the dialog stays open. Every
         // other button goes to the base class.
         if (getCurrentTab() != null && getCurrentTab().validateProperties()) {
            updateAllProperties();
            setResult(true);
            close();
         }
         break;
      default:
         super.buttonAction(button);
         break;
      }
   }
   
   private PropertyPage currentTab = null;
   /**
    * Lowered while this listener moves the selection back itself, so the change event that this
    * move fires is ignored.
    */
   private boolean tabSwitchAllowed = true;
   
   /**
    * Called when one of the tab views has been selected.
    */
   private void selectTab(Object obj) {
      // Returns null for a component that was never added through `addTab`. In that case no page
      // is notified.
      currentTab = (PropertyPage)tabsByComponent.get(obj);
      if (currentTab != null) {
         currentTab.selectNotify();
      }
   }
   
   /**
    * Returns the panel for the currently visible tab.
    */
   private PropertyPage getCurrentTab() {
      return currentTab;
   }

   public void stateChanged(EventObject event) {
      super.construct();
      if (tabSwitchAllowed) {
         // When the page being left fails validation, the selection is moved back to it, so
         // invalid input keeps the user on that tab.
         if (currentTab.validateProperties()) {
            selectTab(tabbedPane.getSelectedComponent());
         }
         else {
            // Stay on the current tab until its input is valid.
            tabSwitchAllowed = false;
            tabbedPane.setSelectedComponent((Component) currentTab.getPanel());
            tabSwitchAllowed = true;
         }
      }
   }

   /**
    * Updates all of the panels with the data currently in the dialog fields.
    */
   private void updateAllProperties() {
      // Validation is repeated here. After it passes, each page writes its own fields, in tab
      // order.
      if (getCurrentTab() != null && getCurrentTab().validateProperties()) {
         int count = tabbedPane.getTabCount();
         for (int i = 0; i < count; i++) {
            Component c = tabbedPane.getComponentAt(i);
            Object o = tabsByComponent.get(c);
            if (o instanceof PropertyPage) {
               PropertyPage dlg = (PropertyPage)o;
               dlg.updateProperties();
            }
         }
      }
   }
   
}
