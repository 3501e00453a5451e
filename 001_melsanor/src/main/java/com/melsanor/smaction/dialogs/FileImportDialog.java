/*
 * An import dialog built on the document list dialog that can add an "enter markup mode" check box
 * to its south area. The box exists only when markup is supported and not already on. Its saved
 * state is read back when the dialog is built, rewritten on every click, and reported through
 * isEnterMarkupMode. All other actions go to the superclass.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.DocumentListDialog;
import com.melsanor.vueframe.MarkupUtils;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FileImportDialog extends DocumentListDialog implements ActionListener
{
	private CCheckBox markupCheckBox;

    /**
     * @param frame The document frame.
     * @param fileList The files of the document.
     * @param archiveLoader The property loader.
     */
    public FileImportDialog(final VueFrame frame, final DocID[] fileList, final PropertyLoader archiveLoader)
    {
        super(frame, "IMPORT_DESIGN", "MSG_IMPORTMODEL", fileList, archiveLoader);
        // All three conditions must hold; otherwise markupCheckBox stays null and every method
        // below checks for that.
        if (!getBean().isMarkupModeEnabled()
        	&& getFrame().getProduct().isMarkupSupported()
        	&& MarkupUtils.supportsMarkup(getBean()))
        {
        	markupCheckBox = GUIFactory.createCheckBox();
        }
    }
    
    protected void buildDialog()
    {
    	super.buildDialog();
    	
    	if (markupCheckBox != null)
    	{
	    	markupCheckBox.setText(Resources.loadDialogString("ENTER_MARKUP_MODE"));
	    	
	    	// Checked by default when the profile has no saved value.
	    	boolean selected = getBean().getProfile().getBoolean("OPTIONS", "MOCKUP_ENTER_MARKUP_MODE", true);
	    	markupCheckBox.setSelected(selected);
	    	
	    	markupCheckBox.addActionListener(this);
	    	addSouthComponent(markupCheckBox);
    	}
    }

    /**
     * Handles the markup check box; other actions go to the superclass.
     */
    public void dialogAction(final ActionEvent evt)
    {
    	// Only clicks on the box are handled here. Unchecking saves false and shows a warning,
    	// while checking just saves true.
    	if (markupCheckBox != null && evt.getSource() == markupCheckBox)
    	{
    		getBean().getProfile().addBoolean("OPTIONS", "MOCKUP_ENTER_MARKUP_MODE", markupCheckBox.isSelected());
    		if (!markupCheckBox.isSelected())
    		{
    			// 2 is a warning message
    			GUIFactory.createOptionPane().showMessageDialog(
    					getFrame(),
    					Resources.loadDialogString("MOCKUP_ENTER_MARKUP_MODE_MSG"),
    					Resources.loadDialogString("IMPORT_DESIGN"),
    					2);		
    		}
    	}
    	else
    	{
    		super.dialogAction(evt);
    	}
    }
    
    /**
     * Enables or disables the markup option; without the checkbox there is nothing to change.
     */
    public void setMarkupOptionEnabled(final boolean enabled)
    {
    	if (markupCheckBox != null)
    	{
    		markupCheckBox.setEnabled(enabled);
    	}
    }

    public boolean isEnterMarkupMode()
    {
    	// False whenever the box was never created.
    	return markupCheckBox != null && markupCheckBox.isSelected();
    }
}
