/*
 * Shows a non-modal, resizable dialog with attributes, extents, mass properties and file
 * properties tabs for the current selection. Model events refresh the pages. Tab switches and page
 * changes broadcast a dialog state carrying the selected tab and mass-property options, and
 * setDialogState applies such a state when one arrives. The selected tab is read lazily from the
 * user profile and written back on close. The last closed size is kept in a static field, so the
 * next dialog is shown at that size.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DialogState;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.EventObject;
import java.util.Hashtable;

public class SMVueEntityPropsDialog extends VueBasicDialog implements CChangeListener, VueModelListener {
	/**
	 * Keys for the tab index and the mass-property options inside the Hashtable of a dialog state.
	 */
	private static final Integer TAB_KEY = new Integer(0);
	  private static final Integer OPTIONS_KEY = new Integer(1);

	  private static final String TAB_SELECTION_KEY = "SM_ENTITY_PROPS_TAB_SELECTION";
	  /**
	   * Tab indices, matching the order in which buildDialog adds the pages.
	   */
	  private static final int ATTRIBUTES_TAB = 0;
	  private static final int EXTENTS_TAB = 1;
	  private static final int MASS_PROPERTIES_TAB = 2;
	  private static final int FILE_PROPERTIES_TAB = 3;
	  private static final String[] closeButtonNames = {"CLOSE"};
	  private CTabbedPane tabbedPane;
	  private AttributesPage attributesPage;
	  private MassPropertiesPage massPropertiesPage;
	  private ExtentsPage extentsPage;
	  private FilePropertiesPage filePropertiesPage;
	  /**
	   * -1 means the remembered tab has not yet been read from the profile.
	   */
	  private int selectedTab = -1;

	  /**
	   * Shared by every instance: written on close and applied on the next show.
	   */
	  private static Dimension savedSize = null;

	  /**
	   * Size as laid out at show, before savedSize is applied; other code reads it through
	   * getSizeAtShow.
	   */
	  private Dimension sizeAtShow = null;

	  public SMVueEntityPropsDialog(VueFrame frame) {
	    super(frame, "ECAD_ENTITYPROPERTIES", null, closeButtonNames, false);

	    setModal(false);

	    setResizable(true);

	    addSizeListener();

	    // Registered here and removed again in close.
	    getFrame().getVueBroadcaster().addModelListener(this);

	    buildPages();
	  }

	  public void show() {
	    super.show();
	    // Captured before savedSize replaces the size.
	    this.sizeAtShow = new Dimension(getWidth(), getHeight());
	    if (savedSize != null)
	      setSize(savedSize);
	  }

	  private void addSizeListener()
	  {
	    addComponentListener(new SizeTrackingListener(this));
	  }

	  private void buildPages()
	  {
	    this.tabbedPane = GUIFactory.createTabbedPane();
	    this.tabbedPane.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));

	    this.tabbedPane.addChangeListener(this);
	    this.attributesPage = new AttributesPage(this);

	    this.massPropertiesPage = new MassPropertiesPage(this);
	    // Only the mass properties page takes a read-only flag, and it is set once when the pages
	    // are built.
	    this.massPropertiesPage.setReadOnly(isReadOnlySession());

	    this.extentsPage = new ExtentsPage(this);

	    this.filePropertiesPage = new FilePropertiesPage(this);
	  }

	  /**
	   * Read-only only when in a collaboration session, not the controller and with the view
	   * locked; a missing collaboration bean means editable.
	   */
	  private boolean isReadOnlySession() {
	    CollaborationBean localCollaborationBean = getBean().getCollaborationBean();
	    if ((localCollaborationBean != null) && (localCollaborationBean.isInSession())) {
	      boolean bool1 = localCollaborationBean.isController();
	      boolean bool2 = localCollaborationBean.isViewLocked();
	      if ((!bool1) && (bool2)) {
	        return true;
	      }
	    }
	    return false;
	  }

	  public void close()
	  {
	    // Runs before the null check, so the mass properties page is closed even when no bean is
	    // available.
	    this.massPropertiesPage.close();

	    VueBean localVueBean = getBean();
	    if (localVueBean == null) {
	      return;
	    }

	    // Written under SMView so that getSelectedTab reopens the same tab next time.
	    localVueBean.getProfile().addInteger("SMView", "SM_ENTITY_PROPS_TAB_SELECTION", 
	      getTabIndexOfSelected());

	    getFrame().getVueBroadcaster().removeModelListener(this);

	    broadcastDialogState(1);

	    super.close();

	    // Taken after super.close, so the next show uses the size at closing.
	    savedSize = getSize();
	  }

	  /**
	   * Maps the selected component back to its index by identity; anything not matched at 1 to 3,
	   * including the first page, gives 0.
	   */
	  private int getTabIndexOfSelected() {
	    Component localComponent = this.tabbedPane.getSelectedComponent();
	    if (localComponent == this.tabbedPane.getComponentAt(1))
	      return 1;
	    if (localComponent == this.tabbedPane.getComponentAt(2))
	      return 2;
	    if (localComponent == this.tabbedPane.getComponentAt(3))
	      return 3;
	    return 0;
	  }

	  protected void buildDialog() {
	    super.buildDialog();

	    this.tabbedPane.add((Component) this.attributesPage.getPage());
	    this.tabbedPane.setTitleAt(0, getString("ATTRIBUTES"));

	    this.tabbedPane.add((Component) this.extentsPage.getPage());
	    this.tabbedPane.setTitleAt(1, getString("EXTENTS"));

	    this.tabbedPane.add((Component) this.massPropertiesPage.getPage());
	    String str = getString("MEASURE_MASSPROPS");
	    this.tabbedPane.setTitleAt(2, str);

	    this.tabbedPane.add((Component) this.filePropertiesPage.getPage());
	    this.tabbedPane.setTitleAt(3, getString("FPROPS"));

	    addCenterComponentAt((CComponent) this.tabbedPane, (Object) "Center");

	    // Mass properties are not offered for PMI entities
	    if ((isPMIEntitySelected()) && (getSelectedTab() == 2)) {
	      // If the dialog is not visible, setSelectedTab only stores the index, and
	      // applySelectedTab below selects it either way.
	      setSelectedTab(0);
	    }
	    applySelectedTab();
	    updatePages();

	    // State type 0 is broadcast after building and on tab changes; close broadcasts type 1.
	    broadcastDialogState(0);
	  }

	  public int getSelectedTab()
	  {
	    // Loaded once from the profile, defaulting to the attributes tab.
	    if (this.selectedTab == -1)
	      this.selectedTab = getBean().getProfile().getInteger("SMView", "SM_ENTITY_PROPS_TAB_SELECTION", 0);

	    return this.selectedTab;
	  }

	  public void setSelectedTab(int paramInt)
	  {
	    // Applied at once only while visible; otherwise applySelectedTab in buildDialog applies it
	    // later.
	    this.selectedTab = paramInt;

	    if (isVisible())
	      applySelectedTab();
	  }

	  private void applySelectedTab()
	  {
	    this.tabbedPane.setSelectedIndex(getSelectedTab());
	  }

	  private void updatePages() {
	    this.attributesPage.update();
	    this.massPropertiesPage.update();
	    this.extentsPage.update();
	    this.filePropertiesPage.update();
	  }

	  public void stateChanged(EventObject paramEventObject) {
	    // While the remembered tab is still unread, change events are ignored so they cannot
	    // overwrite it.
	    if (this.selectedTab == -1) {
	      return;
	    }
	    Component localComponent = this.tabbedPane.getSelectedComponent();
	    int i = this.tabbedPane.getTabCount();

	    for (int j = 0; j < i; j++)
	    {
	      if (localComponent != this.tabbedPane.getComponentAt(j)) {
	        continue;
	      }
	      this.selectedTab = j;
	      // Only the mass properties and extents tabs reload their unit from the profile when they
	      // become selected.
	      if (this.selectedTab == 2)
	        this.massPropertiesPage.updateUnitFromProfile();
	      else if (this.selectedTab == 1) {
	        this.extentsPage.updateUnitFromProfile();
	      }
	      break;
	    }

	    broadcastDialogState(0);
	  }

	  public boolean isPMIEntitySelected() {
	    boolean bool = false;
	    // True when any selected entity is of PMI type; no selection gives false.
	    VueEntity[] arrayOfVueEntity = getBean().getController().get3DController().getSelector().get();
	    if (arrayOfVueEntity != null) {
	      for (int i = 0; i < arrayOfVueEntity.length; i++) {
	        if (arrayOfVueEntity[i].getType() == VueEntity.TYPE_PMI) {
	          return true;
	        }
	      }
	    }
	    return bool;
	  }

	  public void onModelEvent(VueModelEvent paramVueModelEvent) {
	    // Attribute events reach only the attributes and file pages, entity and selection changes
	    // refresh all four, and other types are ignored.
	    switch (paramVueModelEvent.getType()) {
	    case VueModelEvent.ONENTITYATTRIBUTE:
	      this.attributesPage.onModelEvent(paramVueModelEvent);
	      this.filePropertiesPage.onModelEvent(paramVueModelEvent);
	      break;
	    case VueModelEvent.ONENTITYCHANGED:
	    case VueModelEvent.ONSELECTIONCHANGED:
	      this.attributesPage.update();
	      this.massPropertiesPage.update();
	      this.extentsPage.update();
	      this.filePropertiesPage.update();
	      break;
	    }
	  }

	  public int getDialogType() {
	    return 1;
	  }

	  public DialogState getDialogState(int paramInt) {
	    DialogState localDialogState = super.getDialogState(paramInt);
	    // Only type 0 carries the tab and mass options, added to the Hashtable built by the
	    // superclass.
	    if (paramInt == 0) {
	      Hashtable localHashtable = (Hashtable)localDialogState.getState();
	      localHashtable.put(TAB_KEY, new Integer(getSelectedTab()));
	      localHashtable.put(OPTIONS_KEY, this.massPropertiesPage.getOptions());
	    }

	    return localDialogState;
	  }

	  public void setDialogState(DialogState paramDialogState)
	  {
	    super.setDialogState(paramDialogState);

	    Hashtable localHashtable1 = (Hashtable)paramDialogState.getState();
	    // A null state leaves the tab and the mass properties untouched.
	    if (localHashtable1 == null) {
	      return;
	    }
	    int i = ((Integer)localHashtable1.get(TAB_KEY)).intValue();
	    // The field is set directly so getSelectedTab returns the received tab even when
	    // setSelectedTab cannot apply it while hidden.
	    this.selectedTab = i;
	    setSelectedTab(i);

	    Hashtable localHashtable2 = (Hashtable)localHashtable1.get(OPTIONS_KEY);
	    // Mass properties are recomputed with the options that came with the state.
	    this.massPropertiesPage.computeMassProperties(localHashtable2);
	  }

	  public void notifyPageChanged() {
	    broadcastDialogState(0);
	  }

	  public void setEntityFilter(EntityFilter paramEntityFilter) {
	    this.attributesPage.setEntityFilter(paramEntityFilter);
	    this.massPropertiesPage.setEntityFilter(paramEntityFilter);
	    this.extentsPage.setEntityFilter(paramEntityFilter);
	    this.filePropertiesPage.setEntityFilter(paramEntityFilter);
	    updatePages();
	  }

	  public void onFileEvent(VueEvent paramVueEvent)
	  {
	    super.onFileEvent(paramVueEvent);
	    // A page change closes the dialog.
	    if (paramVueEvent.getEvent() == VueEvent.ONSETPAGE)
	      close();
	  }

	  /**
	   * Gives code elsewhere in this package read access to an instance's sizeAtShow.
	   */
	  static Dimension getSizeAtShow(SMVueEntityPropsDialog paramSMVueEntityPropsDialog)
	  {
	    return paramSMVueEntityPropsDialog.sizeAtShow;
	  }
}
