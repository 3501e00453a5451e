package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.EventObject;

/**
* A dialog for the different types of measurements on the geometry
*/
public class MeasureDialog extends VueBasicDialog implements CChangeListener {

	/**
	 * The button order defines the action numbers used in buttonAction and getActionButton: 0 is
	 * reset, 1 is close, 2 is help.
	 */
	private static final String[] buttonLabels = {"RESET", "CLOSE", "HELP" };


    private CTabbedPane tabbedPane;
    private MeasurePage[] pages;
    private int selectedIndex;
    private CCheckBox highlightCheckBox;

    /**
    * Constructor
    * @param frame		parent frame for this dialog
    */
    public MeasureDialog(VueFrame frame) {
       this(frame, "MEASURE");
    }

   /**
   * Constructor
   * @param frame		parent frame for this dialog
   * @param dialogId id of the dialog
   */
    public MeasureDialog(VueFrame frame, String dialogId) {
        // The superclass constructor runs before this line, so buildControls must create the
        // tabbed pane here rather than in buildDialog; the page loop below adds tabs to it.
        super(frame, dialogId, null, buttonLabels, false);
        buildControls();
        // Each page's index is its position in this array and in the tabbed pane, so stateChanged
        // can map a tab position straight to pages[i].
        pages = createPages();
        for (int i = 0; i <pages.length; i++) {
           pages[i].setPageIndex(i);
           tabbedPane.add((Component) pages[i].getPanel());
        }
        setModal(false);
        setLocation(this.getPerformer().getClientArea().getLocationOnScreen());
    }

    protected void buildControls() {
        tabbedPane = GUIFactory.createTabbedPane();
        tabbedPane.setBorder(null);
        tabbedPane.addChangeListener(this);

       // Toggling this box saves the choice to the profile right away, and the current page
       // re-reads its snap options from it.
       highlightCheckBox = buildCheckBox("SHOW_HIGHLIGHT");
       highlightCheckBox.addActionListener(this);
       boolean showHighlight = getPerformer().getProfile().getBoolean("Options", "SHOW_MEASUREMENT_HIGHLIGHT", true);
       highlightCheckBox.setSelected(showHighlight);
    }

    protected void dialogAction(ActionEvent e) {
       if (e.getSource() == highlightCheckBox) {
          boolean highlight = highlightCheckBox.isSelected();
          getPerformer().getProfile().addBoolean("Options", "SHOW_MEASUREMENT_HIGHLIGHT", highlight);
          getSelectedPage().updateSnapOptions();
       } else {
        super.dialogAction(e);
       }
    }

    public void addChangeListener(CChangeListener l) {
                    tabbedPane.addChangeListener(l);
    }
    
    /**
    * Create all the measurement pages which depends on an option in the profile
    * @return	the created pages
    */
    protected MeasurePage[] createPages() {
       boolean showPointToPointPage = getPerformer().getProfile().getBoolean("Options", "SHOW_POINTOPOINT_PAGE", false);
       // Seven fixed pages, plus an eighth only when the profile option is set; the array size
       // must match the number of pages created below.
       MeasurePage[] pages = new MeasurePage[showPointToPointPage ? 8 : 7];
       int i = 0;
       pages[i++] = new MeasureDistancePage(this);
       pages[i++] = new MeasureAnglePage(this);
       pages[i++] = new MeasureArcPage(this);
       pages[i++] = new MinDistancePage(this);
       pages[i++] = new VertexCoordinatesPage(this);
       pages[i++] = new MeasureLengthPage(this);
       pages[i++] = new MeasureSurfacePage(this);
       if (showPointToPointPage) pages[i++] = new MeasurePointToPointPage(this);
       return pages;
    }

    /**
    * Builds all the dialog controls
    */
    protected void buildDialog() {
        super.buildDialog();

        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
        panel.setBorder(null);

        //Add the tabs to the dialog
        panel.add((Component) tabbedPane);
        panel.add((Component) highlightCheckBox);
        addToCenter(panel);
    }

    /**
    * Shows dialog and initializes the readOnly mode and selected page
    * @param readOnly		true to set the dialog in read only mode
    */
    public void open(boolean readOnly) {
       open(readOnly, 0);
    }

    /**
    * Shows dialog and initializes the readOnly mode and selected page
    * @param readOnly		true to set the dialog in read only mode
    * @param initIndex		initial page controlled by the dialog
    */
    public void open(boolean readOnly, int initIndex) {
       // The pages are set read-only only after the dialog is shown, and the initial page is
       // selected last so it keeps the read-only state applied here.
       show();
       if (readOnly) {
          // Action button 0 is RESET, which is disabled in read-only mode.
          CButton resetButton = getActionButton(0);
          if (resetButton != null){
             resetButton.setEnabled(false);
          }
          for (int i=0; i < pages.length; i++) {
             pages[i].setReadOnly(true);
          }
       } else {
          CButton resetButton = getActionButton(0);
          if (resetButton != null){
             resetButton.setEnabled(true);
          }
          for (int i=0; i < pages.length; i++) {
             pages[i].setReadOnly(false);
          }
       }
       setSelectedIndex(initIndex);
    }

    public void close() {
      setVisible(false);
      // Clearing the pages and turning off snapping only happens while a 3D page is active.
      if ((getPerformer() != null) && getPerformer().is3dPage()) {
         for (int i=0; i < pages.length; i++) {
            pages[i].clear(true);
         }
         getSelectedPage().enableSnapping(false);
         getSelectedPage().setSnapOptions(null);
      }
       super.close();
    }

   protected void buttonAction(int action) {
      switch (action) {
         case 0: reset();
            break;
         case 1: close();
                    break;
         case 2: getFrame().help(); break;
         default: super.buttonAction(action); break;
      }
   }

   /**
    * The tab position of the selected component is looked up so pages[i] matches the tab the user
    * clicked.
    */
   public void stateChanged(EventObject e) {
      Component selectedTabComponent = tabbedPane.getSelectedComponent();

      int nTabbedPanes = tabbedPane.getTabCount();
      for (int i = 0; i < nTabbedPanes; i++) {
         if (selectedTabComponent == tabbedPane.getComponentAt(i)) {
            setSelectedIndex(i);
            pages[i].updateLengthUnitFromProfile();
            break;
         }
      }
   }


   /**
    * Set the index of the selected page.
    *
    * @param i The new selected index value
    */
   public void setSelectedIndex(int i) {
      // The new page takes on the read-only state of the page being left.
      setSelectedIndex(i, getSelectedPage().isReadOnly());
   }

   public void setSelectedIndex(int i, boolean readOnly) {
      // The outgoing page is cleared before the index changes; after the change, getSelectedPage
      // returns the new page.
      if (getSelectedPage() != null)
          getSelectedPage().clear(true);

      selectedIndex = i;
      tabbedPane.setSelectedIndex(selectedIndex);
      getSelectedPage().setReadOnly(readOnly);
      getSelectedPage().updateSnapOptions();
   }

    /**
     * Get the index of the selected page
     * @return		the selected index value
     */
    public  int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Get the selected page
     * @return		the selected page
     */
    public MeasurePage getSelectedPage() {
       // This throws if selectedIndex is outside the pages array, for example an initIndex of 7
       // when only seven pages exist.
       return pages[getSelectedIndex()];
    }


    // Delegate Methods to the selected Page
    public void draw(Graphics g) {
        getSelectedPage().draw(g);
    }

    public void onEntityChanged() {
      getSelectedPage().onEntityChanged();
    }

    public void onCoordinateSystemChanged() {
      getSelectedPage().onCoordinateSystemChanged();
    }

    public void onSelectionChanged() {
       getSelectedPage().onSelectionChanged();
    }

    public void reset() {
      getSelectedPage().reset();
      getPerformer().getClientArea().repaint();
    }

}
