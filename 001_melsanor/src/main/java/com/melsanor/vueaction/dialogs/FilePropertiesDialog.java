/*
 * Fills the first tab of the shared properties dialog with a loaded file's name, size, date,
 * description and format details, and adds a DMS tab and a custom-properties tab when they apply.
 * The caller stores a PAN_CtlFileInfo through setFileInfo, then buildDialog runs the parent's
 * layout and reads that info. The show helpers append label/value pairs to mainPanel in the order
 * they run, so the call order fixes the row order. Each optional label pair is created on first
 * use behind a null check, so a repeat call updates the existing text instead of adding another
 * row.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.Date;

/**
 * The properties dialog used by the Load File Action.
 */
public class FilePropertiesDialog extends PropertiesDialog {


    /**
     * The optional label pairs below stay null until the matching show method first needs them;
     * the null checks rely on that to add each row only once.
     */
    CLabel colorsLabel;

    CLabel colorsValue;

    CLabel resLabel;

    CLabel resValue;

    CLabel pagesLabel = null;

    CLabel pagesValue = null;

    final int defaultHeight = 28;

    int defaultGap = 15;
    
    CLabel dimsLabel = null;

    CLabel dimsValue = null;
    

    /**
     * Creates a new dialog with the specified parent frame.
     *
     * @param parent
     *            The parent frame for this dialog.
     */
    public FilePropertiesDialog(VueFrame parent) {
        super(parent);
        initComponents();
        center();
    }
    
    protected void initComponents()
    {
        super.initComponents();
    }

    /**
     * Builds the contents of the dialog.
     */
    public void buildDialog() {
        super.buildDialog();
        
        // The order of the adds below is the display order: each label is followed by its value,
        // and rows added by the show methods come after the description field.
        mainPanel.setLayout(new StackLayout(2, 0, 20, 20));
        mainPanel.setBorder( GUIFactory.createEmptyBorder( new Insets(10, 10, 10, 10) ) );
        mainPanel.add( (Component) nameLabel );
        mainPanel.add( (Component) nameField );
        mainPanel.add( (Component) sizeLabel );
        mainPanel.add( (Component) sizeValue );
        mainPanel.add( (Component) dateLabel );
        mainPanel.add( (Component) dateValue );
        // The parent creates the type label with no text, so its caption is set here before it is
        // added.
        typeLabel.setText( getBundleString("FTYPE") );
        mainPanel.add( (Component) typeLabel );
        mainPanel.add( (Component) descriptionField );

        if (isDmsEnabled()) {
            tabbedPane.add( (Component) dmsPanel );
            // The DMS tab goes directly after the file tab at index 1, so the custom-properties
            // tab below takes index 2 when DMS is on and index 1 otherwise.
            tabbedPane.setTitleAt( 1, getBundleString("DMS") );
            loadDmsTab();
        }
        
        if (fileInfo != null && fileInfo.getCustomProperties() != null) {
            CPanel panel = createCustomPropertiesPanel(fileInfo);
            tabbedPane.add((Component) panel);
            tabbedPane.setTitleAt(isDmsEnabled() ? 2 : 1, getBundleString("NATIVE_PROPERTIES"));
        }

        // Without file info only the captions and empty fields are shown, since every value below
        // comes from fileInfo.
        if (fileInfo != null) {
            String fileName = fileInfo.getDocName();
            // A null or empty document name falls back to the file name, e.g. an empty document
            // name with file name report.txt shows report.txt.
            if (fileName == null || fileName.length() == 0) {
            	fileName = fileInfo.getFileName();
            }
            nameField.setText(fileName);
            sizeValue.setText(new Integer(fileInfo.getFileSize()).toString()
                    + " " + getBundleString("BYTES" ));
            // Date takes milliseconds, so getDate is treated as seconds: a value of 1000 becomes
            // 1,000,000 ms, then it is formatted in the locale's full date style.
            Date date = new Date(fileInfo.getDate() * 1000);
            dateValue.setText(DateFormat.getDateInstance(DateFormat.FULL)
                    .format(date));
            descriptionField.setText(fileInfo.getDescription() );

            // Type details run before the page count, so their rows sit above the page row, and
            // the metafile note is always last.
            showTypeDetails();
            showPageCount();
            
            
            if (fileInfo.isFromMetafile()) {
                CLabel labelX = GUIFactory.createLabel(getBundleString( "LOADED_FROM_METAFILE"));
                mainPanel.add((Component) labelX);
            }
        }
    }



    protected boolean allowsDmsTab() {
        return false;
    }

    /**
     * Sets the PAN_CtlFileInfo for this dialog to display.
     */
    public void setFileInfo(PAN_CtlFileInfo info) {
        // Only stores the reference; buildDialog reads it, so it must be set before the dialog is
        // built for values to appear.
        fileInfo = info;
    }

    /**
     * Add properties related to the specific format of the loaded file.
     */
    private void showTypeDetails() {
        // Type 1 gets size, colour depth and resolution rows; types 3 and 4 get only a size row;
        // any other type adds none of them.
        int type = fileInfo.getType();
        if (type == 1) {
            showDimensions();
            showColorDepth();
            showResolution();
        } else if ((type == 3)
                || (type == 4)) {
            showDimensions();
        }
    }
    
    private void showDimensions()
    {
        // The pair is created and added only on the first call; later calls reuse it and just
        // replace the text.
        if( dimsLabel == null )
        {
            dimsLabel = createLabel( "DIMS" );
            mainPanel.add( (Component) dimsLabel );
            dimsValue = GUIFactory.createLabel();
            mainPanel.add( (Component) dimsValue );
        }
        switch(fileInfo.getType() ) 
        {
            // Type 1 is measured from the coordinate extent and rounded, e.g. min (0,0) and max
            // (639.6, 480.2) give "640 x 480" followed by the PIXELS text.
            case 1 :
                dimsValue.setText(Long.toString(Math.round(
                        fileInfo.getCoordinates().max.x
                                - fileInfo.getCoordinates().min.x))
                        + " x "
                        + Long
                                .toString(Math
                                        .round(fileInfo.getCoordinates().max.y
                                                - fileInfo.getCoordinates().min.y))
                        + " " + getBundleString("PIXELS" ) );
                break;
              
            // Height is reported first, then width, e.g. height 120.0 and width 8.0 give "120",
            // the RECORDS text, ", 8" and the FIELDS text.
            case 3 :
                dimsValue.setText(Long.toString(Math.round(
                        fileInfo.getDimensions().getHeight()))
                        + " " + getBundleString("RECORDS" ) + ", "
                        + Long.toString(Math.round(
                                fileInfo.getDimensions().getWidth()))
                        + " " + getBundleString("FIELDS" ) );
                break;
            // Same order as type 3, joined by " x ", e.g. 50 rows by 12 columns.
            case 4 :
                dimsValue.setText(Long.toString(Math.round(
                        fileInfo.getDimensions().getHeight()))
                        + " " + getBundleString("ROWS" ) + " x "
                        + Long.toString(Math.round(
                                fileInfo.getDimensions().getWidth()))
                        + " " + getBundleString("COLUMNS") );
                break;
        }
    }

    /**
     * If possible, determine the number of colors and display them
     * appropriately.
     */
    private void showColorDepth() {
        if ( colorsLabel == null)
        {
            colorsLabel = createLabel( "NUMOFCOL" );
            mainPanel.add( (Component) colorsLabel );
            colorsValue = GUIFactory.createLabel();
            mainPanel.add( (Component) colorsValue );
        }
        
        short numColors = fileInfo.getColorDepth();
        // Depths 1 to 8 get the BITS text; 0, negatives and values above 8 get the TRUECOL text,
        // so 8 reads "8" plus BITS and 24 reads "24" plus TRUECOL.
        if (numColors != 0 && numColors <= 8) {
            colorsValue.setText(Short.toString(numColors) + " " + getBundleString("BITS" ));
        } else {
            colorsValue.setText(Short.toString(numColors) + " " + getBundleString("TRUECOL" ));
        }
        
    }

    /**
     * If possible, determine the resolution in the X and Y directions
     * and display it appropriately.
     */
    private void showResolution() {
        double resX = fileInfo.getInsertion().dpi.x;
        double resY = fileInfo.getInsertion().dpi.y;

        // If either axis is 0 or 1 the method returns before creating the row, so no resolution
        // line appears; e.g. 300 and 72.4 show "300 x 72" plus the DPI text.
        if (resX == 0 || resX == 1 || resY == 0 || resY == 1) {
            return;
        }
        
        if ( resLabel == null)
        {
            resLabel = createLabel( "RES" );
            mainPanel.add( (Component) resLabel );
            resValue = GUIFactory.createLabel();
            mainPanel.add( (Component) resValue );
        }
        resValue.setText(Long.toString(Math.round(resX)) + " x "
                + Long.toString(Math.round(resY)) + " " + getBundleString("DPI" ));
    }

    /**
     * Shows the page count of the document.
     */
    private void showPageCount() {
        if ( pagesLabel == null)
        {
            pagesLabel = createLabel( "PGNUM" );
            mainPanel.add( (Component) pagesLabel );
            pagesValue = GUIFactory.createLabel();
            mainPanel.add( (Component) pagesValue );
        }
        // A positive count is shown as the number, e.g. 12 shows "12"; zero or a negative count
        // shows the MULTIPAGE text instead.
        int count = fileInfo.getPagesNumber();
        if (count > 0) {
            pagesValue.setText("" + Math.max(1, count));
        } else {
            pagesValue.setText(getBundleString( "MULTIPAGE"));
        }
    }

}
