/*
 * Menu action offering Group and UnGroup on the markup selection. choiceAction forwards the chosen
 * index to the markup bean. After every file event that leaves a bean, updateData enables at most
 * one of the two choices.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.vuebean.event.VueEvent;

public class MrkActionGroup extends MrkActionMultiMenu {

	private static final String[] CHOICE_LABELS = { "Group", "UnGroup" };
	private static final String[] CHOICE_KEYS = { "EDIT_GROUP", "EDIT_UNGROUP" };

	public MrkActionGroup() {
		super(null, null, CHOICE_KEYS, CHOICE_LABELS);
		setCheckboxes(false);
		setExclusion(false);
	}
	
	public void choiceAction(int i) {
		switch (i) {
		case 0:
			getMarkupBean().selectionGroup();
			break;
		case 1:
			getMarkupBean().selectionUnGroup();
			break;
		}
	}
	
	/**
	 * A selection that is multiple can enable only Group, and only when its children share a page;
	 * a single group selection enables only UnGroup.
	 */
	public void updateData() {
		setEnabledChoice(0, false);
		setEnabledChoice(1, false);
		if (getMarkupBean().selectionGetEntity() == null || !getMarkupBean().selectionIsGroup())
			return;
		if (getMarkupBean().selectionIsMultiple())
			setEnabledChoice(0, allChildrenOnSamePage(getMarkupBean().selectionGetEntity()));
		else
			setEnabledChoice(1, true);
	}

	private boolean allChildrenOnSamePage(MarkupEntity e) {
		// Zero children count as one page. Child pages 3, 3, 4, for example, return false at the
		// third child.
		if (e.getChildCount() > 0) {
			int page = e.getChild(0).getPage();
			for (int i = 1; i < e.getChildCount(); i++)
				if (e.getChild(i).getPage() != page)
					return false;
		}
		return true;
	}

	public void onFileEvent(VueEvent e) {
		super.onFileEvent(e);
		if (getMarkupBean() != null)
			updateData();
	}
	
}
