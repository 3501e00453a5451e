/*
 * Extends the resource properties dialog for vector files with a units row and a table of the
 * drawing's minimum and maximum X, Y and Z coordinates. setFileInfo first lets the parent fill the
 * general fields. It then reads extents from the 3D controller on 3D pages, or from the file
 * otherwise. Next it removes the insertion offset and scale, turns pixels into inches when DPI is
 * known, and writes the formatted values and the units name to labels. buildDialog appends the
 * units row and coordinate panel to the parent's layout, and the metafile note moves from the info
 * block to below the coordinates.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

/**
 * Represents the dialog displayed when the user wants
 * to see the properties of an opened vector file.
 *
 */
public class VectorPropertiesDialog extends ResourcePropertiesDialog {
    
    CLabel minXValue, maxXValue, minYValue, maxYValue, minZValue, maxZValue;
    CLabel unitsValue;
    CLabel dimsLabel, minLabel, maxLabel, xLabel, yLabel, zLabel,unitsLabel;
    
    public VectorPropertiesDialog(VueFrame parent) {
        super(parent);
        // initComponents is overridden, so the parent constructor already runs this class's
        // version. This call runs it a second time, replacing the components made by the first run
        // with new ones before center().
        initComponents();
        center();
    }

    protected void initComponents() {
        
        super.initComponents();
        
        dimsLabel = createLabel("DIMS");
        minLabel = createLabel("MIN");
        maxLabel = createLabel("MAX");
        xLabel = createLabel("X");
        yLabel = createLabel("Y");
        zLabel = createLabel("Z");
        
        unitsLabel=GUIFactory.createLabel();
        unitsLabel.setText(Resources.getText(getBundleString("UNITS")));
        
        minXValue = GUIFactory.createLabel( );
        maxXValue = GUIFactory.createLabel( );
        minYValue = GUIFactory.createLabel( );
        maxYValue = GUIFactory.createLabel( );
        minZValue = GUIFactory.createLabel( );
        maxZValue = GUIFactory.createLabel( );

        unitsValue = GUIFactory.createLabel( );
 
    }
    
    public void buildDialog() {
        
        super.buildDialog();
        
        // The units row goes after the parent's info rows, and the coordinate panel goes below the
        // info panel in mainPanel.
        infoPanel.add(unitsLabel);
        infoPanel.add(unitsValue);
        
        //set bounding coordinates
        CPanel coordPanel = createCoordinatePanel(); 
        mainPanel.add(coordPanel);
    }
    
    protected boolean shouldShowMetafileNote() {
    	// The note is placed under the coordinate table by createCoordinatePanel instead.
    	return false;
    }  
    
    protected CPanel createCoordinatePanel () {
    	// Filled three components at a time: a header row, then X, Y and Z, each followed by its
    	// min and max.
    	CPanel coordPanel =
    	    GUIFactory.createPanel(new StackLayout(3, 0, 50, 10));
        coordPanel.setBorder(null);
        coordPanel.add(dimsLabel);
        coordPanel.add(minLabel);
        coordPanel.add(maxLabel);
        
        coordPanel.add(xLabel);
        coordPanel.add(minXValue);
        coordPanel.add(maxXValue);
        
        coordPanel.add(yLabel);
        coordPanel.add(minYValue);
        coordPanel.add(maxYValue);
        
        coordPanel.add(zLabel);
        coordPanel.add(minZValue);
        coordPanel.add(maxZValue);
        
        // For metafile-loaded files, the table and the note are wrapped in a holder, which is
        // returned instead of the bare table. fileInfo must already be set when this runs.
        if (fileInfo.isFromMetafile()){
            CLabel label = GUIFactory.createLabel(getBundleString("LOADED_FROM_METAFILE"));
            CPanel panel = GUIFactory.createPanel(new StackLayout(3, 0, 50, 10));
            panel.setBorder(null);

            panel.add(label);
            
            CPanel holder = GUIFactory.createPanel(new StackLayout(1, 0, 0, 10));
            holder.setBorder(null);
            holder.add(coordPanel);
            holder.add(panel);
            coordPanel = holder;
        }
        return coordPanel;
    }
     
    public void setFileInfo(PAN_CtlFileInfo fileObj) {
        super.setFileInfo(fileObj);
        
        fileInfo = fileObj;
        
        try {
            // A null anywhere in the view, bean, range or insertion chain jumps to the catch,
            // which only logs; labels set before that point keep their values.
            VueBean bean = getFrame().getActiveView().getVueBean();
            boolean is3d = bean.is3dPage();
            PAN_CtlRange csRange = null;
            // 3D pages take their extents from the model controller instead of the file's stored
            // coordinates.
            if (is3d)
            	csRange = bean.getController().get3DController().getModelExtents();
            else
            	csRange = 
            		fileObj.getCoordinates();
            // coordsMin and coordsMax refer to the range's own point objects, so the adjustments
            // below change those points in place.
            PAN_CtlPoint coordsMin = csRange.min;
            PAN_CtlPoint coordsMax = csRange.max;
            
            // undo the insertion offset and scale
            if(Math.abs(fileInfo.getInsertion().scale.x)>1.1920928955078125E-007 && Math.abs(Math.abs(fileInfo.getInsertion().scale.x)-1.0)>1.1920928955078125E-007)
            {
            	// Each axis is mapped back with (value - offset) / scale. This happens only when
            	// the scale is clear of zero, which avoids dividing by it, and not within the same
            	// tiny tolerance of ±1. Otherwise the axis is left untouched, offset included. For
            	// example, with offset 10 and scale 2, a stored 30 becomes 10.
            	coordsMin.x = (coordsMin.x - fileInfo.getInsertion().offset.x)/fileInfo.getInsertion().scale.x;
            	coordsMax.x = (coordsMax.x - fileInfo.getInsertion().offset.x)/fileInfo.getInsertion().scale.x;
            }
            if(Math.abs(fileInfo.getInsertion().scale.y)>1.1920928955078125E-007 && Math.abs(Math.abs(fileInfo.getInsertion().scale.y)-1.0)>1.1920928955078125E-007)
            {
            	coordsMin.y = (coordsMin.y - fileInfo.getInsertion().offset.y)/fileInfo.getInsertion().scale.y;
            	coordsMax.y = (coordsMax.y - fileInfo.getInsertion().offset.y)/fileInfo.getInsertion().scale.y;
            }
            if(is3d && Math.abs(fileInfo.getInsertion().scale.z)>1.1920928955078125E-007 && Math.abs(Math.abs(fileInfo.getInsertion().scale.z)-1.0)>1.1920928955078125E-007)
            {
            	// Z is adjusted only on 3D pages.
            	coordsMin.z = (coordsMin.z - fileInfo.getInsertion().offset.z)/fileInfo.getInsertion().scale.z;
            	coordsMax.z = (coordsMax.z - fileInfo.getInsertion().offset.z)/fileInfo.getInsertion().scale.z;
            }
            
            int units = fileInfo.getInsertion().units;
            /* if pixel units and DPIs above 1, convert pixel units to inches */
            if((units == 0) && (fileInfo.getInsertion().dpi.x > 1.0) && (fileInfo.getInsertion().dpi.y > 1.0)) {
                // For example, 600 pixels at 300 DPI becomes 2. Z is divided only on 3D pages
                // whose Z DPI is also above 1, and units then switches to 1, the code getUnitsName
                // names as inches.
                coordsMin.x /= fileInfo.getInsertion().dpi.x;
                coordsMax.x /= fileInfo.getInsertion().dpi.x;
                coordsMin.y /= fileInfo.getInsertion().dpi.y;
                coordsMax.y /= fileInfo.getInsertion().dpi.y;
                if (is3d && fileInfo.getInsertion().dpi.z > 1.0){
                	coordsMin.z /= fileInfo.getInsertion().dpi.z;
                	coordsMax.z /= fileInfo.getInsertion().dpi.z;
                }	
                units = 1;
            }
            // Codes getUnitsName does not know, such as 3, give null. The profile's
            // DEFAULTFILEUNITS option (1 when absent) is then tried and tagged with the localized
            // DEFAULT suffix. If that also gives null, the label is left empty.
            String unitsString = getUnitsName(units);
           
            if (unitsString == null) {
                if (unitsString == null) {
                    units = getFrame().getProfile().getInteger("Options",
                    	"DEFAULTFILEUNITS", 1);
                    unitsString = getUnitsName(units);
                } 
                if (unitsString != null) {
            		unitsString +=  "(" + getBundleString("DEFAULT") + ")";
                }
            }
            if (unitsString == null) {
                unitsString = ""; // we could not find units type
            }
            unitsValue.setText(unitsString);
            
            // On 2D pages Z is shown as zero, whatever the range held.
            if (!getFrame().getActiveView().getVueBean().is3dPage()) {
                coordsMin.z = coordsMax.z = 0f;
            }
            
            // The same digit and scale arguments are passed for all six values, so the columns are
            // formatted alike.
            int digits=7;
            int scale=3;
            minXValue.setText(formatNumberWithDigitsAndScale(coordsMin.x, digits, scale));
            
            minYValue.setText(formatNumberWithDigitsAndScale(coordsMin.y, digits, scale));
            minZValue.setText(formatNumberWithDigitsAndScale(coordsMin.z, digits, scale));

            maxXValue.setText(formatNumberWithDigitsAndScale(coordsMax.x, digits, scale));
            maxYValue.setText(formatNumberWithDigitsAndScale(coordsMax.y, digits, scale));
            maxZValue.setText(formatNumberWithDigitsAndScale(coordsMax.z, digits, scale));
            
        } 
        catch (NullPointerException e) {
            Messages.debugMsg("null file info recieved"
                + " in Vector file properties dialog.");
        }
    }
    
    /**
     * Maps unit codes 0 to 2 and 4 to 15 to localized names. Any other code, including 3, returns
     * null, which setFileInfo handles with its fallback.
     */
    protected String getUnitsName(int units) {
        String name = null;
        
        switch (units) {
            case 0:
                name=getBundleString("PIXELS");
                break;
            case 1:
                name = getBundleString("INCHES");
                break;
            case 2:
                name = getBundleString("MM_SMALL");
                break;
            case 4:
                name = getBundleString("TWIPS");
                break;
            case 5:
                name = getBundleString("CMS");
                break;
            case 6:
                name = getBundleString("DCMS");
                break;
            case 7:
                name = getBundleString("MS");
                break;
            case 8:
                name = getBundleString("KMS");
                break;
            case 9:
                name = getBundleString("FEET");
                break;
            case 10:
                name = getBundleString("YARD");
                break;
            case 11:
                name = getBundleString("MILES");
                break;
            case 12:
                name = getBundleString("THOUSANDTHINCH");
                break;
            case 13:
                name = getBundleString("TENTHOUSANDTHINCH");
                break;
            case 14:
                name = getBundleString("MICRON");
                break;
            case 15:
                name = getBundleString("MICROINCH");
                break;
        }

        return name;
    }
}
