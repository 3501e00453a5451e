/*
 * Creates IntelliStamp markup entities. The stamp definition comes from a property of the current
 * DMS document. The user picks one stamp and its resizability in a dialog, and only then does
 * normal entity creation start. Enabling is limited to DMS documents in products that support
 * IntelliStamps, unless the profile turns on local support.
 */
package com.melsanor.mrkaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Property;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.IntelliStampProfile;
import com.melsanor.markupbean.IntelliStampSpec;
import com.melsanor.mrkaction.dialogs.IntelliStampDialog;
import com.melsanor.util.Units;
import com.melsanor.vuebean.VueBean;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JOptionPane;

/*
 * IntelliStamp menu item.
 */
public class MrkActionIntelliStamp extends EntityCreateMenuAction {
	
	/**
	 * Construct a mrkActionIntelliStamp.
	 */
	public MrkActionIntelliStamp() {
		super("ENTITIES_INTELLISTAMP");
		setStateFlag(false);
		setEntityClassName("com.melsanor.markupbean.MarkupIntelliStamp");
	}
	
    /**
     * Only ever narrows enabling. A true request becomes false unless the document is DMS and the
     * product supports stamps. With local support on, or with a null DocID, the request passes
     * unchanged.
     */
    protected void setEnabled(boolean enable) {
        // Unless local IntelliStamp support is switched on in the profile,
    	// IntelliStamps are only enabled for DMS documents in a product
    	// that supports them.
		if (enable && !getPerformer().getProfile().
				getBoolean("Options", "SupportLocalIntelliStamp", false)) {
            DocID docID = getPerformer().getDocID();
            if (docID != null)
            	enable = docID.isDMS() && getFrame().getProduct().supportsIntelliStamp();
		}
    	super.setEnabled(enable);
    }
    
    public void actionPerformed(ActionEvent e) {
    	String def = null;
    	VueBean performer = getPerformer();
    	if (performer != null) {
	        DocID docID = performer.getDocID();
	        // The definition is read only for DMS documents, from the CSI_IntelliStamp_Definition
	        // child of the CSI_IntelliStamp property.
	        if (docID != null && docID.isDMS()) { 
		    	Property prop = performer.getProperty("CSI_IntelliStamp");
		    	if (prop != null) {
		    		Property defProp = prop.getFirstChildWithName("CSI_IntelliStamp_Definition");
		    		if (defProp != null)
		    			def = defProp.getValue();
		    	}
	        }
    	}
    	IntelliStampProfile ip = null;
    	if (def != null) {
    	   	def = def.trim();
    		if (def.length() > 0) {
    			ip = new IntelliStampProfile(def,
                        getMarkupBean().getMarkupEntitySpec());
    		}
    	}
    	// A missing, empty or whitespace-only definition ends the action silently, and no entity
    	// creation starts.
    	if (ip == null) {
    		return;
    	}
   		Vector stamps = ip.getStamps();
		int numStamps = stamps.size();
		String[] stampNames;
		boolean[] stampResizable;
		if (numStamps == 0) {
            GUIFactory.createOptionPane().showMessageDialog(getFrame(),
                    localizedString("STAMP_DEF_NOT_FOUND"), localizedString("INTELLISTAMP"),
					JOptionPane.WARNING_MESSAGE);
            return;
		} else {
		    stampNames = new String[stamps.size()];
		    stampResizable = new boolean[stamps.size()];
		    PAN_CtlPoint pt = new PAN_CtlPoint();
		    int[] units = {0};
		    for (int i = 0; i < numStamps; i++) {
	        	IntelliStampSpec spec = (IntelliStampSpec)stamps.get(i);
	        	stampNames[i] = spec.getName();
	        	pt = spec.getStampSize(pt);
	        	if (pt != null) {
	        		units[0] = spec.getStampSizeUnit();
	        		// Builds the label from the name, four spaces, width x height and the unit
	        		// string; fixed-size stamps get a trailing " *".
	        		stampNames[i] += "    " + pt.x + " x " + pt.y + " " + 
	    				Units.getUnitString(1, units);
	        		if (spec.isStampFixedSize())
	        			stampNames[i] += " *";
	        	}
	            stampResizable[i] = !spec.isStampFixedSize();
		    }

			IntelliStampDialog dialog = new IntelliStampDialog(getFrame(), 
	                stampNames, stampResizable);
			dialog.show();
			int chosenValue = dialog.getSelectedIndex();
			// A negative index means the dialog was cancelled, and creation is skipped.
			if (chosenValue >= 0) {
				// A new spec is built from the chosen one and then given the dialog's resizable
				// setting and this markup bean. Setting it as the entity spec before
				// super.actionPerformed makes creation use it.
				IntelliStampSpec spec = new IntelliStampSpec((IntelliStampSpec)stamps.get(chosenValue));
				spec.setEntityResizable(dialog.isResizable());
				spec.setMarkupBean(getMarkupBean());
				getMarkupBean().setMarkupEntitySpec(spec);
			} else {
				return;
			}
		}
		super.actionPerformed(e);
    }
    
}
