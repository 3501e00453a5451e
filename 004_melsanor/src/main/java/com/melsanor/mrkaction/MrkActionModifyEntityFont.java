package com.melsanor.mrkaction;

import com.melsanor.graphics2d.CFont;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.dialogs.MarkupFontDialog;
import com.melsanor.markupbean.event.MarkupEvent;

/**
 * Menu item for popup application of MarkUpFontDialog.
 */
public class MrkActionModifyEntityFont extends MrkActionMultiMenu {

	/**
	 * Constructor for MrkActionModifyEntityFont.
	 */
	public MrkActionModifyEntityFont() {
		super("MODIFY_ENTITY_FONT","MODIFY_ENTITY_FONT_RMB",null);
	}

	/* (non-Javadoc)
	 * @see com.melsanor.mrkaction.MrkActionMultiMenu#choiceAction()
	 */
	@Override
	public void choiceAction() {
		MarkupFontDialog fontDialog = new MarkupFontDialog(getFrame());
		MarkupEntitySpec spec = getCurrentSpec();
		if (spec!=null)
			fontDialog.setSelectedFont(spec.getFont());
		fontDialog.center();
		fontDialog.show();
		// Only a confirmed dialog changes anything; cancelling leaves the selection as it was.
		if (fontDialog.getResult()) {
			// The spec is fetched again because the selection may have changed while the dialog
			// was open.
			spec=getCurrentSpec();
			CFont font = fontDialog.getSelectedFont();
			if (spec!=null) {
				spec.setFont(font);
				// Only the font field is applied, then the mask is reset so every field is visible
				// again.
				spec.setMask(64);	// font
				applySpec(spec);
				spec.setMask(-1);	// all
			}
			getMarkupBean().getMarkupEntitySpec().setFont(font);
			// if the command is active we should restart its font so its boundary is updated again.
			MarkupBean bean=getPerformer().getMarkupBean();
			// Restarting the entity class makes an entity being edited in place pick up the new
			// font and recompute its boundary.
			if(bean.getActionMode()=='A') {
				bean.setMarkupEntityClass(bean.getMarkupEntityName());	// restarting
				bean.setActionMode('A',false);	// in-place edit, continue in-place edit for this entity
			}
			MarkupEvent markupEvent =new MarkupEvent(bean,16,bean.getActiveMarkup());
			bean.getMarkupBroadcaster().notifyListeners(markupEvent);
		}
	}

}
