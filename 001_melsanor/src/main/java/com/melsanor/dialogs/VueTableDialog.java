/*
 * Adds a table as the centre component, after the base dialog's own build, inside a scroll pane
 * within a panel titled from the table title key; the key is only stored until buildDialog runs.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

public abstract class VueTableDialog extends VueBasicDialog
{

	public VueTableDialog(VueFrame frame, String titleKey, String tableTitleKey, String buttonLabels[])
	{
		this(frame, titleKey, tableTitleKey, buttonLabels, true);
	}

	public VueTableDialog(VueFrame frame, String titleKey, String tableTitleKey, String buttonLabels[], boolean horiz)
	{
		super(frame, titleKey, buttonLabels, horiz);
		table = null;
		tablePanel = null;
		m_tableTitleRes = null;
		m_tableTitleRes = tableTitleKey;
	}

	public VueTableDialog(VueFrame frame, String titleKey, String tableTitleKey, String primaryButtonLabels[], String secondaryButtonLabels[], boolean horiz)
	{
		super(frame, titleKey, primaryButtonLabels, secondaryButtonLabels, horiz);
		table = null;
		tablePanel = null;
		m_tableTitleRes = null;
		m_tableTitleRes = tableTitleKey;
	}

	/**
	 * table and tablePanel stay null until this runs, so refreshTable must not be called before
	 * the dialog is built.
	 */
	protected void buildDialog()
	{
		super.buildDialog();
		table = GUIFactory.createTable();
		tablePanel = createScrollPanel(table, m_tableTitleRes);
		addCenterComponent(tablePanel);
		table.setSelectionMode(0);
		table.setAutoResizeMode(0);
	}

	protected void refreshTable()
	{
		table.invalidate();
		table.updateLayout();
	}

	protected CTable table;
	protected CPanel tablePanel;
	private String m_tableTitleRes;
	static final long serialVersionUID = -4539603673140643566L;

}
