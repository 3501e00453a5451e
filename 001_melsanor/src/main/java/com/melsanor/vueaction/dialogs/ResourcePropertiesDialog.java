/*
 * Shows the properties of an open document in a tabbed dialog. One tab holds general info (name,
 * size, date, type and page count). A second tab lists the text, line, shape and cross-reference
 * resources the document refers to, each with a found or missing status. initComponents creates
 * the widgets and loads the status icons, and buildDialog lays them out and adds optional DMS and
 * native-property tabs. setFileInfo fills the info labels and setResourceInfo fills the four
 * lists. buildDialog reads fileInfo directly, so file info has to be set before the dialog is
 * built, and selectInfoTab only matters if it is called before then.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Represents the dialog displayed when the user wants
 * to see the properties of an open file.
 *
 */
public class ResourcePropertiesDialog extends PropertiesDialog {
    
    /**
     * Shared by all four resource scroll panes, giving them equal preferred sizes.
     */
    private static final Dimension listSize = new Dimension(240, 130);
    /**
     * Tab index selected when buildDialog finishes; it is 0 unless selectInfoTab has set it to 1.
     */
    private int selectedTab = 0;
    
    CLabel pageCountLabel;
    CPanel infoPanel;
    CPanel resourcePanel;
    
    CLabel pageNumberLabel;
    CLabel textResLabel, shapeResLabel, lineResLabel, xrefResLabel;
    CLabel foundLabel, missingLabel;
    CLabel foundIconLabel, missingIconLabel;
    CScrollPane textScroll;
    CList textList;
    CScrollPane shapeScroll;
    CList shapeList;
    CScrollPane lineScroll;
    CList lineList;
    CScrollPane xrefScroll;
    CList xrefList;
    
    CIcon missingIcon = null, foundIcon = null;
    CIcon smallMissingIcon = null, smallFoundIcon = null;
    CIcon arrowIcon = null;
    /**
     * Rows for the four resource lists, replaced with new vectors on each setResourceInfo call.
     */
    Vector textItems = null, lineItems = null, shapeItems = null, xrefItems = null;
    
    public ResourcePropertiesDialog(VueFrame parent) {
        super(parent);
        initComponents();
        center();
    }
    
    protected void initComponents() {
        
        super.initComponents();
        
        resourcePanel = GUIFactory.createPanel();
        
        textScroll = GUIFactory.createScrollPane();
        textList = GUIFactory.createList();
        shapeScroll = GUIFactory.createScrollPane();
        shapeList = GUIFactory.createList();
        lineScroll = GUIFactory.createScrollPane();
        lineList = GUIFactory.createList();
        xrefScroll = GUIFactory.createScrollPane();
        xrefList = GUIFactory.createList();
        
        pageNumberLabel = createLabel("PGNUM");
        textResLabel = createLabel("TXTRES");
        shapeResLabel = createLabel("SHPRES");
        lineResLabel = createLabel("LINERES");
        xrefResLabel = createLabel("XREFRES");
        foundLabel = createLabel("FOUND");
        missingLabel = createLabel("MISSING");
        pageCountLabel = GUIFactory.createLabel();
        foundIconLabel = GUIFactory.createLabel();
        missingIconLabel = GUIFactory.createLabel();
 
        // Icons load one after another, and the first failure skips the rest. Those icons stay
        // null and their labels show no image, but the dialog still opens.
        try {
            missingIcon =
                IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/missing.gif");
            missingIconLabel.setIcon(missingIcon);
            foundIcon =
                IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/found.gif");
            foundIconLabel.setIcon(foundIcon);
            smallMissingIcon =
                IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/smallMissing.gif");
            smallFoundIcon = 
                IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/smallFound.gif");
            arrowIcon =
                IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/arrow.gif");
        }
        catch (Exception e) {
            //still fine just indicate it
            Messages.debugMsg("... image icon  for file properties not found");
       }
        
    }
    
    public void buildDialog() {
        
        super.buildDialog();
        
        // mainPanel and tabbedPane come from the parent class; the main panel's layout is replaced
        // before the info rows are added.
        mainPanel.setLayout(new StackLayout(1, 0, 20, 20));
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

        
        // Info rows are added as label and value pairs: name, size, date, type, optional
        // dimensions, then page count.
        infoPanel = GUIFactory.createPanel(new StackLayout(2, 0, 20, 20));
        infoPanel.setBorder(null);
        
        infoPanel.add(nameLabel);
        infoPanel.add(nameField);
        infoPanel.add(sizeLabel);
        infoPanel.add(sizeValue);
        infoPanel.add(dateLabel);
        infoPanel.add(dateValue);

        typeLabel.setText(getBundleString("FTYPE"));
        infoPanel.add(typeLabel);
        infoPanel.add(descriptionField);
        
        // type 4 files also show their dimensions in rows and columns
        if (fileInfo.getType() == 4) {
            // Dimensions are rounded to whole numbers and shown height first. For example, a
            // height of 99.6 and a width of 40.2 read as 100 rows x 40 columns, with the words
            // taken from the bundle.
            CLabel dimsLabel = createLabel("DIMS");
            infoPanel.add(dimsLabel);

            CLabel valueLabel = GUIFactory.createLabel( );
            infoPanel.add(valueLabel);
            valueLabel.setText(Long.toString(Math.round(fileInfo.getDimensions().getHeight())) +
                               " " + getBundleString("ROWS") + " x " + 
                               Long.toString(Math.round(fileInfo.getDimensions().getWidth())) +
                               " " + getBundleString("COLUMNS"));
        }

    
        infoPanel.add(pageNumberLabel);
        infoPanel.add(pageCountLabel);
        
        // Subclasses can suppress the note through shouldShowMetafileNote. Even when allowed, it
        // only appears if the file reports that it came from a metafile.
        if (shouldShowMetafileNote() && fileInfo.isFromMetafile()){
            CLabel label = GUIFactory.createLabel(getBundleString("LOADED_FROM_METAFILE"));
            infoPanel.add(label);
        }
        
        mainPanel.add(infoPanel);
        
        resourcePanel.setLayout(
                new StackLayout(2, 5, 10, 5));
        resourcePanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        tabbedPane.add(resourcePanel);
        
        // listSize is used as the preferred size so the lists keep their
        // place when their data is reloaded.
        
        resourcePanel.add(textResLabel);
        resourcePanel.add(shapeResLabel);
        // Both labels of a pair are added first, then their scroll panes, for the text and shape
        // pair and then the line and xref pair.
        resourcePanel.add(textScroll);
        textScroll.setViewportView(textList);
        textScroll.setPreferredSize(listSize);
        textList.setEnabled(false);
        resourcePanel.add(shapeScroll);
        shapeScroll.setViewportView(shapeList);
        shapeScroll.setPreferredSize(listSize);
        shapeList.setEnabled(false);
        
        resourcePanel.add(lineResLabel);
        resourcePanel.add(xrefResLabel);
        resourcePanel.add(lineScroll);
        lineScroll.setViewportView(lineList);
        lineScroll.setPreferredSize(listSize);
        lineList.setEnabled(false);
        resourcePanel.add(xrefScroll);
        xrefScroll.setViewportView(xrefList);
        xrefScroll.setPreferredSize(listSize);
        xrefList.setEnabled(false);
        
        // Two small legend panels pair the found and missing icons with their captions.
        CPanel missingPanel = 
            GUIFactory.createPanel(new StackLayout(2, 5, 10, 10));
        missingPanel.setBorder(null);
        missingPanel.add(foundIconLabel);
        missingPanel.add(foundLabel);
        resourcePanel.add(missingPanel);
        
        missingPanel = 
            GUIFactory.createPanel(new StackLayout(2, 5, 10, 10));
        missingPanel.setBorder(null);
        missingPanel.add(missingIconLabel);
        missingPanel.add(missingLabel);
        resourcePanel.add(missingPanel);
        
        tabbedPane.setTitleAt(0, getBundleString("FPROPS"));
        tabbedPane.setTitleAt(1, getBundleString("INFO"));
        
        textResLabel.setForeground(Color.black);
        shapeResLabel.setForeground(Color.black);
        lineResLabel.setForeground(Color.black);
        xrefResLabel.setForeground(Color.black);
        foundLabel.setForeground(Color.black);
        missingLabel.setForeground(Color.black);
        
        if (isDmsEnabled()) {
            tabbedPane.add(dmsPanel);
            tabbedPane.setTitleAt(2, getBundleString("DMS"));
            loadDmsTab();
        }
        
        if (fileInfo != null && fileInfo.getCustomProperties() != null){
            CPanel panel = createCustomPropertiesPanel(fileInfo);
            tabbedPane.add(panel);
            // The native properties tab comes after the DMS tab when that tab exists, so its index
            // is 3 with DMS and 2 without.
            tabbedPane.setTitleAt(isDmsEnabled() ? 3 : 2, getBundleString("NATIVE_PROPERTIES"));
        }

        // Applied last, after every tab has been added, so an index set by selectInfoTab refers to
        // an existing tab.
        tabbedPane.setSelectedIndex(selectedTab);
    }
    
    /**
     * Hook for subclasses; returning false keeps the metafile note out of the info block.
     */
    protected boolean shouldShowMetafileNote() {
    	return true;
    }

    public void selectInfoTab() {
        selectedTab = 1;
    }
    
    /**
     * A null reached while reading fileObj ends the fill-in early and is only logged; labels
     * already set keep their new values.
     */
    public void setFileInfo(PAN_CtlFileInfo fileObj) {
        fileInfo = fileObj;
        
        try {
            nameField.setText(fileObj.getDocName());
            sizeValue.setText(
                (new Integer(fileObj.getFileSize())).toString() + " " + 
                getBundleString("BYTES"));

            // getDate is treated as seconds. Multiplying by 1000L gives the milliseconds that Date
            // takes, computed in long arithmetic.
            Date date = new Date(fileObj.getDate() * 1000L);
            dateValue.setText(
                DateFormat.getDateInstance(DateFormat.FULL, Resources.getLocale())
                    .format(date));
        
            descriptionField.setText(fileObj.getDescription());

            int pageCount = fileObj.getPagesNumber();
            // Positive counts are shown as the number; zero or a negative count shows the
            // localized MULTIPAGE text instead.
            if (pageCount > 0) {
                pageCountLabel.setText("" + Math.max(1, pageCount));
            } 
            else {
                pageCountLabel.setText(getBundleString("MULTIPAGE"));
            }
        } 
        catch (NullPointerException e) {
            Messages.debugMsg("null file info recieved"
                + " in resource file properties dialog.");
        }
    }
    
    /**
     * Each resource adds two rows to the list for its type. The first is a status row holding
     * FOUND or MISSING with the string ID. The second is an ARROW row holding the display path, or
     * the resource name when that path is null or empty. Types 0, 1 and 2 go to the text, line and
     * shape lists, types 3 and 4 both go to cross-references, and other types are dropped. A null
     * array yields four empty lists.
     */
    public void setResourceInfo(PAN_RESOURCEINFO[] rc) {
        
        textItems = new Vector();
        lineItems = new Vector();
        shapeItems = new Vector();
        xrefItems = new Vector();
        
        if (rc != null) {
            for (int i = 0; i < rc.length; i++) {
                
                Object missingIcon = null;
                String foundText = null;
                if (rc[i].isMissing() == false) {
                    foundText = "FOUND";
                } 
                else {
                    foundText = "MISSING";
                }
                String[] entry1 = {foundText, rc[i].getStringID()};
                String resolvedName = displayPath(rc[i].getResolvedPath());
                String[] entry2 = {"ARROW", (resolvedName != null && !resolvedName.equals("")) 
                                       ? resolvedName : rc[i].getName()};
                
                switch (rc[i].getType()) {
                    case 0:
                        textItems.addElement(entry1);
                        textItems.addElement(entry2);
                        break;
                    case 1:
                        lineItems.addElement(entry1);
                        lineItems.addElement(entry2);
                        break;
                    case 2:
                        shapeItems.addElement(entry1);
                        shapeItems.addElement(entry2);
                        break;
                    case 3:    
                    case 4:
                        xrefItems.addElement(entry1);
                        xrefItems.addElement(entry2);
                    default:
                        break;
                }
            }
        }
        
        // Data is replaced first, then a new renderer is set on each list on every call.
        textList.setListData(textItems);
        lineList.setListData(lineItems);
        shapeList.setListData(shapeItems);
        xrefList.setListData(xrefItems);
        
        textList.setCellRenderer(new ResourceCellRenderer(this));
        lineList.setCellRenderer(new ResourceCellRenderer(this));
        shapeList.setCellRenderer(new ResourceCellRenderer(this));
        xrefList.setCellRenderer(new ResourceCellRenderer(this));
    }
    
    private String displayPath(String path){
        if (path.startsWith("upload://")){
            CollaborationBean collabBean = getBean().getCollaborationBean();
            if (collabBean != null && collabBean.isInSession()) {
                path = Util.getFileName(path);
            } else {
                path = path.substring("upload://".length());
                path = path.substring(path.indexOf("/") + 1);
            }
        }
        
        return path;
    }
    /**
     * Static accessor that gives code in the same package the dialog's inherited m_fontPlain
     * field.
     */
    static Font getPlainFont(ResourcePropertiesDialog dialog)
    {
        return dialog.m_fontPlain;
    }
}
