/*
 * Tabbed print-settings dialog made up of a printer page plus header, watermark, footer and size
 * pages. Each page is an OptionsPageContent, and panelMap maps it from its Swing panel so tab
 * components can be resolved back to pages. The current page must validate before the user can
 * leave its tab. On OK, every page writes into the shared PrintProperties, and unless printing is
 * suppressed a job queued on the performer's root job group prints a batch, a preview or the
 * current file. Closing without printing and without a true result frees printer resources.
 * checkTileLimit treats a negative stored limit as one the user may override after confirming.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Property;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.util.Profile;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.CompareView;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueframe.VuePrinter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Hashtable;

import javax.print.attribute.standard.MediaSizeName;

public class PrintPropertiesDialog extends VueBasicDialog implements CChangeListener, ActionListener, WindowListener {
    
    
    ////////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////////
    
    private MediaSizeName mediaSize;
    /**
     * Page shown in the selected tab; selectPanel sets it, and stateChanged and validateAndApply
     * read it.
     */
    private OptionsPageContent currentPanel = null;
    
    private static final String BUTTON_LABELS[] =
        { "OK", 
          "CANCEL",
          "HELP" };
    
    /**
     * Cleared while stateChanged switches back to the invalid page, so the change event caused by
     * that switch is ignored instead of validated again.
     */
    private boolean tabChangeEnabled = true;
    /**
     * Built once in buildDialog: the fixed codes plus any extra performer property codes.
     */
    private String[] headerCodes = null;
    /**
     * Maps each page's panel component to the page object; every tab lookup by index goes through
     * it.
     */
    private Hashtable panelMap;
    
    private CTabbedPane tabbedPane = GUIFactory.createTabbedPane();
    
    private VueBean markupBean;
    /**
     * Shared settings; setPrintProperties pushes them into the pages, and validateAndApply writes
     * page edits back.
     */
    PrintProperties printProperties = null;
    private CButton partialPreviewButton;
    /**
     * Set when a print job is queued and cleared when a batch or single-file job ends;
     * windowClosed skips freeing printers while it is true.
     */
    private boolean printing = false;
    
    /**
     * A non-null value puts the dialog in batch mode, and the button panel then shows the document
     * count.
     */
    private DocID[] docs = null;
    private boolean previewMode = false;
    
    /**
     * When true, OK accepts and closes without queuing a print job.
     */
    private boolean suppressPrint = false;
    
    
    public PrintPropertiesDialog(VueFrame frame,VueBean bean) {
        super(frame, "PRINTPROPS", BUTTON_LABELS, null, true);
        markupBean = bean;
        setButtonsRightAligned(true);
    }
    
    protected void buildDialog() {
        super.buildDialog();
        
        // Built before any page is constructed, so getHeaderCodes already returns the codes while
        // the pages are set up.
        headerCodes = buildHeaderCodes();
        // Must exist before the first addPropertyPanel call, which stores into it.
        panelMap = new Hashtable();
        addToCenter(tabbedPane,"Center");
        
        // make the printer tab the first tab
        DefaultPrinterHelper printPanel=new DefaultPrinterHelper(this);
        // Added first, so it becomes tab 0, the tab selected at the end of buildDialog.
        addPropertyPanel(printPanel);
        
        HeadersPage headersPane = new HeadersPage(this);
        
        // A profile flag can disable the whole headers page, including read-only text fields,
        // before it is added.
        if(getProfile().getBoolean("PrintOptions", "DisableHeaders", false))
            setContainerEnabled((Container) headersPane.getPanel(), false);
        addPropertyPanel(headersPane);
        // The header and footer pages are registered with the printer page as linked pages.
        printPanel.addLinkedPage(headersPane);
        
        WatermarkPage watermarkPane = new WatermarkPage(this);
        if(getProfile().getBoolean("PrintOptions", "DisableWatermark", false))
            setContainerEnabled((Container) watermarkPane.getPanel(), false);
        addPropertyPanel(watermarkPane);
        
        FooterPage footerPane = new FooterPage(this);
        addPropertyPanel(footerPane);
        printPanel.addLinkedPage(footerPane);
        
        SizePage sizePanel = new SizePage(this, 2);
        addPropertyPanel(sizePanel);
        
        // In batch mode buildButtonPanel reads docs.length, so setBatchDocs must be called before
        // the dialog is built.
        addToSouth(buildButtonPanel(), BorderLayout.LINE_START);
        
        // Sets currentPanel before the change listener is attached; stateChanged dereferences
        // currentPanel and would fail if it were still null.
        selectPanel(tabbedPane.getComponentAt(0));
        tabbedPane.addChangeListener(this);
        tabbedPane.setSelectedIndex(0); // Display the default page
        center();
        this.addWindowListener(this);
    }
    
    public void setMediaSize(MediaSizeName mediaSize) {
        this.mediaSize = mediaSize;
    }
    
    private CPanel buildButtonPanel() {
        
        CPanel buttonPanel = GUIFactory.createPanel(new BorderLayout());
        
        if (isBatchMode()) {
            // For three documents the label reads " <BATCH_MODE>: 3 <FILES_SELECTED>"; a count of
            // one uses FILE_SELECTED instead.
            String docSummary = " " + getResource("BATCH_MODE") + ": " + docs.length;
            
            if (docs.length == 1) {
                docSummary += " " + getResource("FILE_SELECTED");
            } else {
                docSummary += " " + getResource("FILES_SELECTED");
            }
            
            buttonPanel.add((Component) GUIFactory.createLabel(docSummary));
        } else {
            // The partial-preview button exists only outside batch mode; setPartialPreviewEnabled
            // checks it for null for that reason.
            partialPreviewButton = buildButton("PARTIALPREVIEW");
            addButton(buttonPanel, partialPreviewButton);
        }
        
        return buttonPanel;
    }
    
    // recursively enable/disable a container component and its children
    private void setContainerEnabled(Container c, boolean enabled) {
        // Containers are recursed into; only non-container children reach the leaf branch, where
        // text components are also made read-only or editable.
        c.setEnabled(enabled);
        Component comps[] = c.getComponents();
        
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] instanceof Container) {
                setContainerEnabled((Container) comps[i], enabled);
            } else {
                comps[i].setEnabled(enabled);
                if (comps[i] instanceof CTextComponent) {
                    ((CTextComponent) comps[i]).setEditable(enabled);
                }
            }
        }
    }
    
    private void addPropertyPanel(OptionsPageContent c) {
        // The panel is both the map key and the tab component, so getComponentAt results can be
        // looked up directly.
        panelMap.put(c.getPanel(),c);
        tabbedPane.add((Component) c.getPanel());
        // Index of the tab just added; the check guards against a tab count of zero.
        int tabCount=tabbedPane.getTabCount()-1;
        if(tabCount>=0){
            tabbedPane.setTitleAt(tabCount, c.getTitle());
        }
    }

    public void loadFileInfo(PAN_CtlFileInfo fileinfo) {
        super.construct();
        
        Object component=null;
        
        int numTabs=tabbedPane.getTabCount();
        
        for(int i=0;i<numTabs;i++){
            component=panelMap.get(tabbedPane.getComponentAt(i));
            if(component instanceof DefaultPrinterHelper){
                
                // Compare mode is on when the frame's active view is a CompareView, and batch mode
                // follows docs, so setBatchDocs must come before this call.
                boolean isCompare = (getFrame().getActiveView() instanceof CompareView);
                ((DefaultPrinterHelper)component).setCompareMode(isCompare);
                ((DefaultPrinterHelper)component).setFileInfo(fileinfo);
                ((DefaultPrinterHelper)component).setBatchMode(docs != null);
                
            }
        }
    }
    
    // enables or disables the header tab
    public void setHeadersEnabled(boolean enabled) {
        super.construct();
        int tabCount = tabbedPane.getTabCount();
        Component currentTab;
        
        for (int i=0;i<tabCount; i++)
        {
            currentTab = tabbedPane.getComponentAt(i);
            // Only the first tab whose page is a HeadersPage is changed; the loop stops there.
            if (panelMap.get(currentTab) instanceof HeadersPage)
            {
                setContainerEnabled((Container) currentTab, enabled);
                break;
            }
        }
    }
    
    // enables or disables the watermark tab
    public void setWatermarkEnabled(boolean enabled) {
        super.construct();
        int tabCount = tabbedPane.getTabCount();
        Component currentTab;
        for (int i=0;i<tabCount; i++)
        {
            currentTab = tabbedPane.getComponentAt(i);
            // Same lookup as for headers, applied to the first WatermarkPage tab.
            if (panelMap.get(currentTab) instanceof WatermarkPage)
            {
                setContainerEnabled((Container) currentTab, enabled);
                break;
            }
        }
    }
    
    public PrintProperties getPrintProperties() {
        
        return printProperties;
    }
    
    public void setPrintProperties(PrintProperties printProperties) {
        Object component=null;
        // Stored before the pages receive it, so every page holds the same object that
        // validateAndApply later writes into.
        this.printProperties = printProperties;
        super.construct();
        int numTabs=tabbedPane.getTabCount();
        
        for(int i=0;i<numTabs;i++){
            component=panelMap.get(tabbedPane.getComponentAt(i));
            // Every page is given the new properties to show.
            if(component instanceof OptionsPageContent){
                ((OptionsPageContent)component).setProperties(printProperties);
            }
        }
        tabbedPane.setSelectedIndex(0); // Display the default page
        
    }
    
    public void setSuppressPrint(boolean suppressed) {
        suppressPrint = suppressed;
    }
    
    public void show() {
        // Reset on each show, so a flag left by an earlier job does not stop windowClosed from
        // freeing printers.
        printing = false;
        super.show();
    }
    
    protected void buttonAction(int which) {
        
        // 0 and 2 are OK and HELP from BUTTON_LABELS; 3 is handled as partial preview; CANCEL and
        // any other index go to the base class.
        switch (which) {
            
            case 0:{
                // An invalid current page leaves the dialog open and queues nothing.
                if (validateAll()) {
                    if (!suppressPrint) {
                        startPrintJob(printProperties, docs);
                    }
                    // The result is set to true even when printing is suppressed, so callers see
                    // an accepted dialog either way.
                    setResult(true);
                    close();
                }
            }break;
           
            case 2:{
                getFrame().help();
            }break;
            
            case 3:{
                // Applies the current edits even if validation fails, then opens the info dialog
                // without closing this one.
                validateAll();
                new PrintInfoDialog(getFrame(),printProperties).show();
                return;
            }
            
            default: {
                super.buttonAction(which);
            }
        }
    }
    
    public void freePrinterResources() {
        getFrame().getVueController().freePrinters();
    }
    
    private void selectPanel(Object c) {
        // A component with no map entry leaves currentPanel null and notifies nothing.
        currentPanel=(OptionsPageContent)panelMap.get(c);
        
        if(currentPanel!=null){
            currentPanel.selectNotify();
        }
    }
    
    private OptionsPageContent getCurrentPanel() {
        return currentPanel;
    }
    
    public void stateChanged(EventObject e) {
        super.construct();
        if (tabChangeEnabled) {
            // Leaving a tab needs a valid current page. For example, if the header tab is invalid
            // and the user clicks the footer tab, the header tab is reselected and currentPanel
            // does not change.
            if (currentPanel.validateProperties()) {
                selectPanel(tabbedPane.getSelectedComponent());
            } else {
                tabChangeEnabled = false;
                tabbedPane.setSelectedComponent((Component) currentPanel.getPanel());
                tabChangeEnabled = true;
            }
        }
    }
    
    /**
     * Returns the fixed resource codes, followed by one "%X<name>" code per child of the
     * performer's CSI_ListAllProperties property; a child named Author gives "%X<Author>".
     */
    private String[] buildHeaderCodes() {
        String[] defaultCodes = {
                                    getResource("INSERTCODE"),
                                    getResource("DOCPATH"),
                                    getResource("DOCDRIVE"),
                                    getResource("DOCDIR"),
                                    getResource("DOCNAME"),
                                    getResource("DOCEXT"),
                                    getResource("PGCOUNT"),
                                    getResource("CURPGNUM"),
                                    getResource("TILEDPGCOUNT"),
                                    getResource("TILENUM"),
                                    getResource("DATEY"),
                                    getResource("DATEMO"),
                                    getResource("DATED"),
                                    getResource("DATEW"),
                                    getResource("DATEH"),
                                    getResource("DATEMN"),
                                    getResource("DATES"),
                                    getResource("NEWLINE")};
        
        // no performer do nothing
        if (getPerformer() == null) {
            return defaultCodes;
        }
        
        Property prop = getPerformer().getProperty("CSI_ListAllProperties");
        
        // The returned property must carry exactly the requested name; anything else falls back to
        // the fixed codes.
        if ((prop == null) || !prop.getName().equals("CSI_ListAllProperties")) {
            return defaultCodes;
        }
        
        Property[] propList = prop.getChildren();
        
        if ((propList == null) || (propList.length == 0)) {
            return defaultCodes;
        }
        
        String openingBrace = "%X<";
        // Fixed codes come first, unchanged, and the property codes are appended after them.
        String[] allCodes = new String[defaultCodes.length + propList.length];
        int defaultLen = defaultCodes.length;
        System.arraycopy(defaultCodes, 0, allCodes, 0, defaultCodes.length);
        
        for (int i = 0; i < propList.length; i++) {
            allCodes[defaultLen + i] = openingBrace + propList[i].getName() + ">";
        }
        return allCodes;
    }
    
    String[] getHeaderCodes() {
        return headerCodes;
    }
    
    private boolean validateAll() {
        return validateAndApply(true);
    }
    
    /**
     * Pages are applied only when the current page validates; in that case every page applies, not
     * just the current one, and the return value reports that validation.
     */
    final boolean validateAndApply(boolean b) {
        boolean valid = false;
        
        // apply the panels only if the current panel is valid
        if ((getCurrentPanel() != null) && getCurrentPanel().validateProperties()) {
            valid = true;
            
            for(int i=0,max=tabbedPane.getTabCount();i<max;++i){
                Object o=panelMap.get(tabbedPane.getComponentAt(i));
                // Tested before OptionsPageContent because the printer page is also added as an
                // OptionsPageContent; it must get applyProperties with the flag rather than
                // updateProperties.
                if(o instanceof DefaultPrinterHelper){
                    DefaultPrinterHelper dph=(DefaultPrinterHelper)o;
                    dph.applyProperties(b);
                }else if (o instanceof OptionsPageContent){
                    ((OptionsPageContent)o).updateProperties();
                }
            }
        }
        return valid;
    }
    
    /**
     *  Job method to show the print dialog and gather the user settings
     */
    protected void launchPrintDialogJob() {
        final boolean highResolution = printProperties.getOptions().isHighResolution();
        // In high-resolution mode the dialog is disabled while the system print dialog is open.
        if (highResolution) {
            this.setEnabled(false);
        }
        
        getPerformer().getRootJobGroup().add(new Job("ShowPrintDialog") {
            
            public void doWork() {
                validateAndApply(false);
                
                try {
                    // A null result from the print dialog leaves the current properties unchanged.
                    PrintProperties props = getPrinter(printProperties).showDialog();
                    if (props != null) {
                        setPrintProperties(props);
                    }
                } catch (InstantiationException ie) {
                } finally {
                    // Re-enabling runs in finally, so it happens even when showing the dialog
                    // throws; invokeLater moves it onto the GUI event thread.
                    if (highResolution) {
                        GUIFactory.getUtilities().invokeLater(new Runnable() {
                            
                            public void run() {
                                PrintPropertiesDialog.this.setEnabled(true);
                                PrintPropertiesDialog.this.toFront();
                            }
                        });
                    }
                }
            }
        });
    }
    
    
    protected void openSettingsDialog() {
        // Hidden while the setup dialog is open; setRange makes it visible again.
        setVisible(false);
        new PrinterSetupDialog(getFrame(),this);
    }
    
    protected void setRange(PAN_CtlRange range) {
        Object dph=null;
        for(int i=0,max=tabbedPane.getTabCount();i<max;++i){
            dph=panelMap.get(tabbedPane.getComponentAt(i));
            if(dph instanceof DefaultPrinterHelper){
                ((DefaultPrinterHelper)dph).setRange(range);
                break;
            }
        }
        setVisible(true);
    }
    
    private void startPrintJob(PrintProperties props, DocID[] docs) {
        printing = true;
        if (props != null) {
        	WIN_INIENTRY[] profile = props.getProfile();
            // Entries from the chosen properties' profile are added to the frame's profile before
            // printing.
            getProfile().add(profile);
        }
        
        final PrintProperties printProps = props;
        final DocID[] docs2 = docs;
        // The markup selection is cleared before the job is queued.
        if (getPerformer().getMarkupBean() != null) {
            getPerformer().getMarkupBean().selectionClear();
        }
        
        getPerformer().getRootJobGroup().add(new Job("FilePrint") {
            
            public void doWork() {
                // Batch mode takes precedence over preview: with batch docs set, preview mode is
                // ignored.
                if (isBatchMode()) {
                    getFrame().getVueController().batchPrint(docs2, printProps);
                } else if (isPreviewMode()) {
                    getFrame().getVueController().printPreview(printProps);
                    return;
                } else {
                    getFrame().getVueController().printFile(printProps);
                }
                
                printing = false;
            }
        });
    }
    
    public void setBatchDocs(DocID[] docs) {
        this.docs = docs;
    }
    
    public boolean isBatchMode() {
        return docs != null;
    }
    
    public void setPreviewMode(boolean mode) {
        previewMode = mode;
    }
    
    public boolean isPreviewMode() {
        return previewMode;
    }
    
    
    private Profile getProfile() {
        return getFrame().getProfile();
    }
    
    protected void setPartialPreviewEnabled(boolean enabled) {
        if (partialPreviewButton != null) {
            partialPreviewButton.setEnabled(enabled);
        }
    }
    
    public void windowClosed(WindowEvent e) {
        if (!printing && !getResult()) {
            freePrinterResources();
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
     * A scaling value of 0 skips the check. Otherwise the tile grid is measured on copies of the
     * properties and options, so the dialog's own settings stay untouched.
     */
    public boolean checkTileLimit(PrintOptions options) {
        
        if (options.getScaling() == 0) {
            return true;
        }
        
        PrintProperties pp = new PrintProperties(printProperties);
        PrintOptions opts = new PrintOptions(options);
        pp.setOptions(opts);
        Dimension dim = getPrinter(pp).getTileDimensions();
        int limit = getTileLimit();
        
        // Compares the tile count with the magnitude of the limit. For example, with a 5x5 grid
        // (25 tiles) and a limit of 20, the print is denied with a warning; with a limit of -20,
        // the user is asked to override a limit of 20.
        if ((dim.width * dim.height) > Math.abs(limit)) {
            
            if (limit > 0) { // error, deny
                showWarning("SCALING_ERROR", new String[] { limit + "" });
                return false;
            }
            return confirmTileLimitOverride(-limit);
        }
        return true;
    }
    
    private VuePrinter getPrinter(PrintProperties props) {
        return getFrame().getVueController().getPrinter(markupBean, props);
    }
    
    public Point2D.Double getPaperSize() {
        PAN_CtlDimensions pDim = printProperties.getOptions().getPaperDimensions();
        // Each dimension is divided by 72.0; a width of 612 gives 8.5.
        return new Point2D.Double(pDim.getWidth() / 72.0, pDim.getHeight() / 72.0);
    }
    
    
    public Rectangle2D getPrintableArea() {
        // Uses the media size from setMediaSize, which is still null if that was never called.
        return getPrinter(printProperties).getPrintableArea(mediaSize);
    }
    
    private int getTileLimit() {
        // Missing entries fall back to PrintOptions.DEFAULT_TILE_LIMIT; the value may be negative,
        // meaning the user can override it.
        return getProfile().getInteger("PrintOptions", "TILELIMIT", PrintOptions.DEFAULT_TILE_LIMIT);
    }
    
    private boolean confirmTileLimitOverride(int limit) {
        OverrideDialog dialog = new OverrideDialog(getFrame());
        dialog.setTileLimit(limit);
        dialog.show();
        // True only when the user chose YES.
        return dialog.getResult();
    }
    
    
    
    /**
     * YES/NO prompt for printing past the tile limit; its checkbox stores the answer in the
     * profile for later checks.
     */
    final class OverrideDialog extends VueBasicDialog {
        
        private int tileLimit;
        private CCheckBox applyToAllCheckBox;
        
        public OverrideDialog(VueFrame frame) {
            super(frame, "Override", new String[] { "YES", "NO" }, null, true);
            initCheckBox();
        }
        
        protected void initCheckBox() {
            applyToAllCheckBox = GUIFactory.createCheckBox();
            applyToAllCheckBox.setText(getResource("DESKTOP_COMPOSITION_SHOWMSG"));
            applyToAllCheckBox.setActionCommand(getResource("DESKTOP_COMPOSITION_SHOWMSG"));
            applyToAllCheckBox.addActionListener(this);
            applyToAllCheckBox.setSelected(false);
        }
        
        
        protected void buildDialog() {
            super.buildDialog();
            
            CPanel panel = GUIFactory.createPanel(new StackLayout(1,
                                                                  16, 5, 5));
            String resource = getResource("PRINT_OVERRIDE_MAX_TILES");
            // The limit is turned into a string and substituted into the PRINT_OVERRIDE_MAX_TILES
            // pattern.
            CLabel label = GUIFactory.createLabel(new MessageFormat(resource)
                .format(new String[] { tileLimit + "" }));
            CPanel panel2 = GUIFactory.createPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
            panel2.add((Component) label);
            
            panel.add((Component) panel2);
            getSouthPanel().add((Component) applyToAllCheckBox,BorderLayout.PAGE_END);
            addToCenter(panel);
            
        }
        
        protected void buttonAction(int which) {
            // Button 0 is YES, so any other button gives a false result.
            boolean result = which == 0;
            setResult(result);
            
            if (applyToAllCheckBox.isSelected()) {
                // a negative limit means the user is only asked to override it
                int limit = result ? -Integer.MAX_VALUE : tileLimit;
                // YES stores -Integer.MAX_VALUE; Math.abs of that stays positive, so later checks
                // pass without asking. NO stores the positive limit, which turns it into a hard
                // limit that denies.
                PrintPropertiesDialog.this.getProfile().addInteger("PrintOptions", "TILELIMIT",
                                                                    limit);
            }
            close();
        }
        
        private void setTileLimit(int limit) {
            tileLimit = limit;
        }
    }
}
