/*
 * Hosts seven measurement pages as tabs in one non-modal dialog and sends drawing, entity,
 * selection and coordinate-system events only to the selected page. Tab i always holds pages[i],
 * so a tab index and selectedIndex address the same page. Changing the selected page clears the
 * outgoing one first, then sets the read-only flag and snap options on the new one. The Reset,
 * Close and Help buttons map to indices 0, 1 and 2 in buttonAction.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Graphics;
import java.util.EventObject;

public class MeasureDialog extends VueBasicDialog implements CChangeListener {     
    private static final String[] BUTTON_LABELS = {"RESET", "CLOSE", "HELP"};
    private CTabbedPane pageTabs;
    private MeasurePage[] pages;
    private int selectedIndex;
    
    public MeasureDialog(VueFrame aFrame) {
        this(aFrame, "MEASURE");
    }

    /**
     * Each page learns its own index, and the panels are added as tabs in array order, which keeps
     * tab index and page index equal. The dialog opens at the location of the client area on
     * screen.
     */
    public MeasureDialog(VueFrame aFrame, String titleKey) {
        super(aFrame, titleKey, null, BUTTON_LABELS, false);
        initPageTabs();
        pages = createPages();
        int np = pages.length;
        for (int loop = 0; loop < np; loop++) {
            pages[loop].setMeasurementIndex(loop);
            pageTabs.add((Component) pages[loop].getPanel());
        }
        setModal(false);
        setLocation(getBean().getClientArea().getLocationOnScreen());
    }     
    
    protected void initPageTabs() {
        pageTabs = GUIFactory.createTabbedPane();
        pageTabs.setBorder(null);
        pageTabs.addChangeListener(this);
    }

    public void addChangeListener(CChangeListener aListener) {
        pageTabs.addChangeListener(aListener);
    }

    protected MeasurePage[] createPages() {
        int index = 0;
        MeasurePage[] mPages = new MeasurePage[7];
        mPages[index++] = new MeasureDistancePage(this);
        mPages[index++] = new MeasureAnglePage(this);
        mPages[index++] = new MeasureArcPage(this);
        mPages[index++] = new MinDistancePage(this);
        mPages[index++] = new VertexCoordinatesPage(this);
        mPages[index++] = new MeasureLengthPage(this);
        mPages[index++] = new MeasureSurfacePage(this);
        return mPages;
    }

    protected void buildDialog() {
        super.buildDialog();
        addCenterComponent(pageTabs);
    }
    
    /**
     * Defaults to the first page.
     */
    public void open(boolean readOnly) {
        open(readOnly, 0);
    }

    /**
     * The dialog is shown first. Read-only mode then disables Reset and is pushed to every page.
     * Selecting the page clears whichever page was current.
     */
    public void open(boolean readOnly, int page) {
        show();
        CButton resetButton = getButton(0);
        if (resetButton != null) {
            resetButton.setEnabled(!readOnly);
        }
        for (int i = 0; i < pages.length; i++) {
            pages[i].setReadOnly(readOnly);
        }                        
        setSelectedIndex(page);
    }
    
    /**
     * Pages are cleared and snapping turned off only when a bean exists and is on a 3D page. In
     * every case the dialog is hidden and the superclass close runs.
     */
    public void close() {
        setVisible(false);
        if (getBean() != null && getBean().is3dPage()) {
            for(int i = 0; i < pages.length; i++) {
                pages[i].clear(true);                
            }
            getSelectedPage().enableSnapping(false);
            getSelectedPage().setSnapOptions(null);
        }        
        super.close();
    }
    
    protected void buttonAction(int index) {
        switch (index) {
            case 0:
                reset();
                break;
            case 1:
                close();
                break;
            case 2:
                getFrame().showHelp();
                break;
            default:
                super.buttonAction(index);
        }
    }

    /**
     * The selected component is matched by identity against each tab to find its index, and that
     * page then refreshes its length unit from the profile.
     */
    public void stateChanged(EventObject evt) {
        Component page = pageTabs.getSelectedComponent();
        int tabCount = pageTabs.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            if (page == pageTabs.getComponentAt(i)) {
                setSelectedIndex(i);
                pages[i].updateLengthUnitFromProfile();
                break;
            }
        }
    }

    /**
     * Keeps the read-only flag of the page being left.
     */
    public void setSelectedIndex(int index) {
        setSelectedIndex(index, getSelectedPage().isReadOnly());
    }

    /**
     * The old page is cleared before selectedIndex changes, because getSelectedPage still refers
     * to it until then.
     */
    public void setSelectedIndex(int index, boolean readOnly) {
        if (getSelectedPage() != null) {
            getSelectedPage().clear(true);
        }
        selectedIndex = index;
        pageTabs.setSelectedIndex(index);        
        getSelectedPage().setReadOnly(readOnly);
        getSelectedPage().updateSnapOptions();              
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public MeasurePage getSelectedPage() {
        return pages[getSelectedIndex()];
    }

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

    /**
     * The repaint removes overlays the page drew before the reset.
     */
    public void reset() {
        getSelectedPage().reset();
        getBean().getClientArea().repaint();
    }   
}
