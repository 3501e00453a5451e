/*
 * Holds one PMI entry's id, label, visible flag and tri-state value for the filter table.
 */
package com.melsanor.smaction.dialogs;

/**
 * One row of the PMI filter table.
 */
class PMIVisibilityRow
{

	private int id;

	private String label;

	private Boolean checked;

	private Integer state;

	private final SMVuePMIFilterDialog owner;

	public PMIVisibilityRow(SMVuePMIFilterDialog dialog, int id, String label, Boolean checked, Integer state)
	{
		owner = dialog;

		this.id = id;
		this.label = label;
		this.checked = checked;
		this.state = state;
	}

	public int getId()
	{
		return id;
	}

	public String getLabel()
	{
		return label;
	}

	public Boolean getChecked()
	{
		return checked;
	}

	public void setChecked(Boolean checked)
	{
		this.checked = checked;
	}

	public Integer getState()
	{
		return state;
	}

	/**
	 * Rows in state 3 keep their state.
	 */
	public void setState(Integer state)
	{
		// Once a row is in state 3, no call changes it, so checkAll and the other bulk setters
		// leave such rows as they are.
		if (this.state.intValue() != 3)
			this.state = state;
	}
}
