/*
 * Collects print settings across five tabbed property pages and, on OK, queues a print job for the
 * active document or for a batch of documents. Building is lazy: each public setter first calls
 * construct, which runs buildDialog to create the tabs and the pagesByComponent map that links
 * each tab's panel to its PropertyPage. setDocIds does not call construct, so it must run before
 * the first setter or show for the batch label to replace the preview button. Tab changes are
 * gated by validating the page being left, and OK validates the current page before every page
 * writes back into the shared PrintProperties.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Property;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Profile;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VuePrinter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.EventObject;
import java.util.Hashtable;

/**
 * This dialog is used to get properties from the user required for printing to
 * a specified printer.
 */
public class PrintDialog extends VueBasicDialog implements
        ActionListener, CChangeListener, WindowListener {
    private static final String[] buttonLabels = new String[] { "OK",
            "CANCEL", "HELP" };
    
    /**
     * Built in buildDialog and returned by getPlaceholders; null until the dialog is constructed.
     */
    private String[] placeholders = null;
    private Hashtable pagesByComponent; // property pages, by tab component
    private CTabbedPane tabs = GUIFactory.createTabbedPane();
    PrintProperties printProperties = null;
    private CButton previewButton = null;
    /**
     * Cleared by show, so a reused dialog refreshes the frame again when it is later closed
     * without printing.
     */
    private boolean printing = false;
    private boolean queued = false;
    /**
     * When true, OK still applies the page values and closes with a positive result, but no print
     * job is queued.
     */
    private boolean skipPrint = false;
    private VueBean vueBean;
    private PropertyPage selectedPage = null;
    /**
     * Cleared while stateChanged moves the selection back, so the change event caused by that move
     * is ignored.
     */
    private boolean tabChangeEnabled = true;

    /**
     * Null means single-document mode with a preview button; non-null means batch mode, where the
     * side panel shows a file count and the options page has updates suppressed.
     */
    private DocID[] docIds = null;

    /**
     * Creates a dialog with the specified parent frame.
     * 
     * @param parent
     *            The parent frame for the dialog.
     */
    public PrintDialog(VueFrame parent, VueBean bean) {
        // The parent dialog calls buildDialog lazily, through construct, so tabs and pages do
        // not exist until the first setter or show runs.
        super(parent, "PRINTPROPS", buttonLabels, null, true);
        vueBean = bean;
        setRememberLocation(false);

    }

    /**
     * Builds the tabbed property pages of the dialog.
     */
    protected void buildDialog() {
        super.buildDialog();
        // Built before any page exists, so getPlaceholders already returns them when the pages are
        // created.
        placeholders = buildPlaceholders();
        pagesByComponent = new Hashtable();
        addCenterComponentAt((CComponent) tabs, BorderLayout.CENTER);
        // Pages are added in tab order: options at 0, then header, watermark, margins and pen
        // settings; the first-tab selection below relies on the options page being at 0.
        addPage(new PrintOptionsPanel(this));
        
        HeaderPage headerPage = new HeaderPage(this);
        // A true DisableHeaders entry in the PrintOptions profile section greys out the whole
        // header page; a missing entry defaults to enabled, and the watermark check below works
        // the same way.
        if (this.getProfile().getBoolean("PrintOptions", "DisableHeaders", false)) {
            setEnabledRecursive((Container) headerPage.getPanel(), false);
        }
        addPage(headerPage);

        WatermarkPage watermarkPage = new WatermarkPage(this);
        if (this.getProfile().getBoolean("PrintOptions", "DisableWatermark", false)) {
            setEnabledRecursive((Container) watermarkPage.getPanel(), false);
        }
        addPage(watermarkPage);
        addPage(new MarginsDialogPanel(this));
        addPage(new PenSettingsPanel(this));
        addWestComponentAt(createSidePanel(), BorderLayout.WEST);
        // selectPage is called directly because the change listener is attached only afterwards;
        // selectedPage must be non-null before stateChanged first runs.
        selectPage(tabs.getComponentAt(0));
        tabs.addChangeListener(this);
        tabs.setSelectedIndex(0);
        center();
        addWindowListener(this);
    }

    /**
     * In batch mode the panel holds a count label, e.g. 3 ids give the BATCH_MODE text, ": 3" and
     * FILES_SELECTED, while exactly 1 uses FILE_SELECTED; otherwise it holds the partial preview
     * button, so previewButton stays null in batch mode.
     */
    private CPanel createSidePanel() {
        CPanel panel = GUIFactory.createPanel(new BorderLayout());
        if (isBatchMode()) {
            String labelStr = "";
            labelStr = " " + getBundleString("BATCH_MODE") + ": "
                    + docIds.length;
            if (docIds.length == 1) {
                labelStr = labelStr + " " + getBundleString("FILE_SELECTED");
            } else {
                labelStr = labelStr + " " + getBundleString("FILES_SELECTED");
            }
            panel.add((Component) GUIFactory.createLabel(labelStr));
        } else {
            previewButton = createButton("PARTIALPREVIEW");
            addButtonToPanel(panel, previewButton);
        }
        return panel;
    }

    /**
     * Walks the tree depth-first: containers are switched and recursed into, while leaf components
     * are switched and text components also made read-only or editable, so passing true restores
     * editing.
     */
    void setEnabledRecursive(Container comp, boolean flag) {
        comp.setEnabled(flag);
        Component[] components = comp.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof Container) {
                setEnabledRecursive((Container) components[i], flag);
            } else {
                components[i].setEnabled(flag);
                if (components[i] instanceof CTextComponent) {
                    ((CTextComponent) components[i]).setEditable(flag);
                }
            }
        }
        return;
    }

    /**
     * The page is keyed by its panel so later tab walks can find it; the new tab is the last one,
     * so its title goes at the tab count minus one.
     */
    private void addPage(PropertyPage page) {
        pagesByComponent.put(page.getPanel(), page);
        tabs.add((Component) page.getPanel());
        int count = tabs.getTabCount() - 1;
        if (count >= 0) {
            tabs.setTitleAt(count, page.getTitle());
        }
    }

    public void setFileInfo(PAN_CtlFileInfo fileInfo) {
        // construct must run before the tabs are walked; otherwise getTabCount is zero and the
        // file info is silently dropped.
        construct();
        int count = tabs.getTabCount();
        for (int i = 0; i < count; i++) {
            Object page = pagesByComponent.get(tabs.getComponentAt(i));
            // Only the options page takes the file info; it is put in fixed-page mode when the
            // active view is a compare frame, and its updates are suppressed in batch mode.
            if (page instanceof PrintOptionsPanel) {
                boolean fixed = getFrame().getActiveView() instanceof CompareInternalFrame;
                ((PrintOptionsPanel) page).setFixedPageMode(fixed);
                ((PrintOptionsPanel) page).setFileInfo(fileInfo);
                ((PrintOptionsPanel) page).setUpdateSuppressed(docIds != null);
            }
        }
    }

    /**
     * Activate or deactivate the header page of the print dialog.
     */
    public void setHeadersEnabled(boolean enable) {
        // Stops at the first header page found; this can re-enable a page the DisableHeaders
        // profile entry greyed out in buildDialog.
        construct();
        int count = tabs.getTabCount();
        for (int i = 0; i < count; i++) {
            Component comp = tabs.getComponentAt(i);
            Object page = pagesByComponent.get(comp);
            if (page instanceof HeaderPage) {
                setEnabledRecursive((Container) comp, enable);
                return;
            }
        }
    }

    /**
     * Activate or deactivate the watermark page of the print dialog.
     */
    public void setWatermarkEnabled(boolean enable) {
        construct();
        int count = tabs.getTabCount();
        for (int i = 0; i < count; i++) {
            Component comp = tabs.getComponentAt(i);
            Object page = pagesByComponent.get(comp);
            if (page instanceof WatermarkPage) {
                setEnabledRecursive((Container) comp, enable);
                return;
            }
        }
    }

    /**
     * Every page reads from and later writes back into this one object, which the preview, the
     * tile check and the print job also use; the first tab is reselected afterwards.
     */
    public void setPrintProperties(PrintProperties properties) {
        printProperties = properties;
        construct();
        int count = tabs.getTabCount();
        for (int i = 0; i < count; i++) {
            Object page = pagesByComponent.get(tabs.getComponentAt(i));
            if (page instanceof PropertyPage) {
                ((PropertyPage) page).setProperties(properties);
            }
        }
        tabs.setSelectedIndex(0);
    }

    public void setSkipPrint(boolean skipPrint) {
        this.skipPrint = skipPrint;
    }

    /**
     * Resets the printing flag before showing the dialog.
     */
    public void show() {
        // Reset here so a dialog shown again after a print will refresh the frame on a plain
        // close.
        printing = false;
        super.show();
    }

    /**
     * Index 0 is OK, 2 is help and 3 is the partial preview; any other index, such as 1, goes to
     * the parent.
     */
    protected void buttonAction(int which) {
        switch (which) {
        // A selected page that fails validation keeps the dialog open with nothing applied.
        case 0:
            if (getSelectedPage() != null
                    && getSelectedPage().validateProperties()) {
                applyPageUpdates();
                if (!skipPrint) {
                    printDocuments(printProperties, docIds);
                }
                setResult(true);
                close();
            }
            break;
        case 2:
            getFrame().showHelp();
            break;
        case 3:
            // Current edits are applied first so the preview sees them; the method returns without
            // closing, so the dialog stays open.
            applyPageUpdates();
            PartialPreviewDialog dialog = new PartialPreviewDialog(getFrame(),
                    printProperties);
            dialog.show();
            return;
        default:
            super.buttonAction(which);
            break;
        }
    }

    /**
     * Refreshes the frame's active bean; windowClosed calls this when the dialog closes without
     * printing.
     */
    public void restoreFrame() {
        getFrame().getActiveBean().refresh();
    }

    /**
     * A component missing from the map yields a null page, which is stored without any
     * notification.
     */
    private void selectPage(Object select) {
        selectedPage = (PropertyPage) pagesByComponent.get(select);
        if (selectedPage != null) {
            selectedPage.selectNotify();
        }
    }

    private PropertyPage getSelectedPage() {
        return selectedPage;
    }

    /**
     * Leaving a page requires it to validate; if it does not, the selection is moved back to it,
     * and the flag stops that move from running the check again.
     */
    public void stateChanged(java.util.EventObject arg0) {
        construct();
        if (tabChangeEnabled) {
            if (selectedPage.validateProperties()) {
                selectPage(tabs.getSelectedComponent());
            } else {
                tabChangeEnabled = false;
                tabs.setSelectedComponent((Component) selectedPage.getPanel());
                tabChangeEnabled = true;
            }
        }
    }

    private String[] buildPlaceholders() {
        // Add a %X<name> entry for each document property to the header/watermark list
        String[] headers = { getBundleString("INSERTCODE"),
                getBundleString("DOCPATH"), getBundleString("DOCDRIVE"),
                getBundleString("DOCDIR"), getBundleString("DOCNAME"),
                getBundleString("DOCEXT"), getBundleString("PGCOUNT"),
                getBundleString("CURPGNUM"), getBundleString("TILEDPGCOUNT"),
                getBundleString("TILENUM"), getBundleString("DATEY"),
                getBundleString("DATEMO"), getBundleString("DATED"),
                getBundleString("DATEW"), getBundleString("DATEH"),
                getBundleString("DATEMN"), getBundleString("DATES"),
                getBundleString("NEWLINE") };
        // The 18 fixed entries are returned alone when there is no bean, no property list with
        // exactly that name, or a list without children.
        if (getBean() == null) {
            return headers;
        }
        Property all = getBean().getProperty("CSI_ListAllProperties");
        if (all == null || !all.getName().equals("CSI_ListAllProperties")) {
            return headers;
        }
        Property[] props = all.getChildren();
        if (props == null || props.length == 0) {
            return headers;
        }
        // Each child adds one token after the fixed entries, e.g. children Author and Title give
        // "%X<Author>" at index 18 and "%X<Title>" at 19.
        String metaToken = "%X<";
        int startLength = headers.length;
        String[] newTokens = new String[headers.length + props.length];
        System.arraycopy(headers, 0, newTokens, 0, headers.length);
        for (int i = 0; i < props.length; i++) {
            newTokens[startLength + i] = metaToken + props[i].getName() + ">";
        }
        return newTokens;
    }

    String[] getPlaceholders() {
        return placeholders;
    }

    /**
     * Only the selected page is validated here, because stateChanged already refused to leave any
     * page that failed; then every page writes its values, or none do.
     */
    void applyPageUpdates() {
        if (getSelectedPage() != null
                && getSelectedPage().validateProperties()) {
            int count = tabs.getTabCount();
            for (int i = 0; i < count; i++) {
                Object page = pagesByComponent.get(tabs.getComponentAt(i));
                if (page instanceof PropertyPage) {
                    ((PropertyPage) page).updateProperties();
                }
            }
        }
    }

    /**
     * The dialog is disabled and a ShowPrintDialogJob is added to the bean's root job group, so
     * showing it runs as a queued job.
     */
    protected void queuePrintDialog() {
        setEnabled(false);

        ShowPrintDialogJob showPrintDialogJob = new ShowPrintDialogJob(this,
                "ShowPrintDialog");
        getBean().getRootJobGroup().add(showPrintDialogJob);
    }

    /**
     * This dialog is hidden and passed to the new setup dialog.
     */
    protected void openPrintSetup() {
        setVisible(false);
        new PrintSetupDialog(getFrame(), this);
    }

    /**
     * Hands the chosen area to the first options page found, then makes the dialog visible again.
     */
    protected void setRange(PAN_CtlRange range) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Object p = pagesByComponent.get(tabs.getComponentAt(i));
            if (p instanceof PrintOptionsPanel) {
                PrintOptionsPanel detail = (PrintOptionsPanel) p;
                detail.setSelectedArea(range);
                break;
            }
        }
        setVisible(true);
    }

    private void printDocuments(PrintProperties props, DocID[] ids) {
        printing = true; // keeps windowClosed from calling restoreFrame.

        // The properties' profile entries are merged into the frame profile before the job is
        // queued.
        if (props != null) {
            WIN_INIENTRY[] list = props.getProfile();
            getProfile().add(list);
        }

        PrintProperties printProperties1 = props;
        DocID[] files = ids;
        // Any markup selection is cleared, then the job is queued with docIds, which is null for a
        // single document.
        if (getBean().getMarkupBean() != null) {
            getBean().getMarkupBean().selectionClear();
        }
        getBean().getRootJobGroup().add(
                new FilePrintJob(this, "FilePrint", files, printProperties1));
    }

    public void setDocIds(DocID[] ids) {
        docIds = ids;
    }

    public boolean isBatchMode() {
        return (docIds != null);
    }

    public void setQueued(boolean flag) {
        queued = flag;
    }

    public boolean isQueued() {
        return queued;
    }

    private Profile getProfile() {
        return getFrame().getProfile();
    }

    protected void setPreviewEnabled(boolean flag) {
        if (previewButton != null) {
            previewButton.setEnabled(flag);
        }
    }

    /**
     * Restores the frame when the dialog is closed without printing.
     */
    public void windowClosed(WindowEvent arg0) {
        // isClosing comes from the parent dialog; restoreFrame runs only when it reports false and
        // no print was started.
        if (!printing && !isClosing()) {
            restoreFrame();
        }
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     *  The method is used by the dialog to determine
     *  whether a combination of scaling and page settings
     *  is legal. The options are applied to a copy of the
     *  print properties to see how many tiles will be
     *  required. If the number is greater than 32, the
     *  operation is prohibited, and false is returned.
     * @param printOptions the options to check
     * @return false if the options need more than 32 tiles
     */
    public boolean validateOptions(PrintOptions printOptions) {
        // Scaling 0 skips the check. Otherwise copies keep the dialog's own settings untouched
        // while the trial layout is measured, e.g. 4 x 8 tiles = 32 passes, while 5 x 7 = 35 shows
        // SCALING_ERROR and returns false.
        if (printOptions.getScaling() != 0) {
            PrintProperties props = new PrintProperties(printProperties);
            props.setOptions(new PrintOptions(printOptions));
            VuePrinter printer = createPageView(props);
            Dimension dimension = printer.getTileDimension(props);
            if (dimension.width * dimension.height > 32) {
                showFormattedMessage("SCALING_ERROR",
                        new String[] { "32" });
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the frame's controller for a printable view of the bean given to the constructor, laid
     * out with the given properties.
     */
    VuePrinter createPageView(PrintProperties props) {
        return this.getFrame().getController().getPrintable(vueBean, props);
    }
}
