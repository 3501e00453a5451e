/*
 * Menu action that edits the font of the selected markup entity through a modal font dialog.
 * choiceAction preloads the dialog with the selected entity's font. When the dialog's result is
 * true, it writes the chosen font into both the selection spec and the markup bean's default spec,
 * and re-applies the entity class and add mode if mode 'A' is active. It then broadcasts a
 * set-property markup event for the active markup.
 */
package com.melsanor.mrkaction;

import com.melsanor.graphics2d.CFont;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.dialogs.MarkupFontDialog;
import com.melsanor.markupbean.event.MarkupEvent;

public class MrkActionModifyEntityFont extends MrkActionMultiMenu {

	public MrkActionModifyEntityFont() {
		super("MODIFY_ENTITY_FONT", "MODIFY_ENTITY_FONT_RMB", null);
	}

	public void choiceAction() {
		MarkupFontDialog dialog = new MarkupFontDialog(getFrame());
		
		// Apply the current entity font.
		MarkupEntitySpec spec = getSelectedEntitySpec();
		if (spec != null) {
			dialog.applyFont(spec.getFont());
		}

		dialog.centerOnOwner();
		dialog.show();

		if (dialog.getResult()) {
			// Reset markup object's font.
			MarkupEntitySpec spec2 = getSelectedEntitySpec();
			CFont font = dialog.getCurrentFont();
			if (spec2 != null) {
				spec2.setFont(font);
				setSelectionSpec(spec2);
			}

			// Reset default font.
			getMarkupBean().getMarkupEntitySpec().setFont(font);

			MarkupBean markupBean = getPerformer().getMarkupBean();
			if (markupBean.getActionMode() == 'A') {
				markupBean.setMarkupEntityClass(markupBean.getMarkupEntityName());
				markupBean.setActionMode('A', false);
				
			}
			MarkupEvent event = new MarkupEvent(markupBean, MarkupEvent.MARKUPSETPROPERTY, 
					markupBean.getActiveMarkup());
			markupBean.getMarkupBroadcaster().notifyListeners(event);

		}
	}

}
