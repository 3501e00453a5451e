/*
 * Inactive drawing action for IntelliStamp markups.
 */
package com.melsanor.mrkaction;

import com.melsanor.core.DocID;

public class MrkActionIntelliStamp extends AbstractMarkupAction {

	public MrkActionIntelliStamp() {
		super("ENTITIES_INTELLISTAMP");
		setActive(false);
		setEntityClassName("com.melsanor.markupbean.MarkupIntelliStamp");
	}

	protected void setEnabled(boolean aFlag) {
		// Unless the profile enables SupportLocalIntelliStamp, enabling also requires a DMS
		// document and IntelliStamp product support. With no DocID, the flag passes through
		// unchanged.
		if (aFlag && !getPerformer().getProfile().getBoolean("Options", "SupportLocalIntelliStamp", false)) {
			DocID docID = getPerformer().getDocID();
			if (docID != null)
				aFlag = docID.isDMS() && getFrame().getProduct().isIntellistampSupported();
		}
		super.setEnabled(aFlag);
	}

}
