/*
 * Configuration page for four background colors, labelled for document, spreadsheet, database and
 * archive, read from and written to indices 4, 5, 7 and 8 of the background color configuration.
 * On its first call getPage builds the buttons from the current configuration and caches the
 * resulting component, so setConfiguration must be called before it. Each row pairs a localized
 * label with a color button from the base page. updateProperties copies back each color found in
 * the base page's table. The stored read-only flag lets buttons built later start in the right
 * enabled state.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.BackgroundColorConfiguration;
import com.melsanor.common.Configuration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.util.Resources;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

public class DesktopColorsPage extends AbstractColorPage {

	private CButton documentButton = null;

	private CButton spreadsheetButton = null;

	private CButton databaseButton = null;

	private CButton archiveButton = null;

	boolean readOnly = false;

	private Configuration configuration = null;

	private Component page = null;

	public DesktopColorsPage(VueBasicDialog owner) {
		super(owner);
	}

	/**
	 * Each button's name is replaced with its localized label after creation, and its tooltip
	 * joins that label with the icon's color name, matching the form setButtonColor uses later.
	 */
	protected void initButtons() {
		// Desktop - for Document
		this.documentButton = createColorButton(getBackgroundColor(4));

		this.documentButton.setName(Resources.loadString(
				"COLORSDESKTOPCONFIGURATIONBACKGROUND_DOC", "VueDialog"));

		this.documentButton.setToolTipText(documentButton.getName() + " "
				+ documentButton.getCIcon().getName());

		// Desktop - for spread sheet
		this.spreadsheetButton = createColorButton(getBackgroundColor(5));
		this.spreadsheetButton.setName(Resources.loadString(
				"COLORSDESKTOPCONFIGURATIONBACKGROUND_SS", "VueDialog"));

		this.spreadsheetButton.setToolTipText(spreadsheetButton.getName() + " "
				+ spreadsheetButton.getCIcon().getName());

		// Desktop - for Database
		this.databaseButton = createColorButton(getBackgroundColor(7));
		this.databaseButton.setName(Resources.loadString(
				"COLORSDESKTOPCONFIGURATIONBACKGROUND_DATABASE", "VueDialog"));

		this.databaseButton.setToolTipText(databaseButton.getName() + " "
				+ databaseButton.getCIcon().getName());

		// Desktop - for Archive
		this.archiveButton = createColorButton(getBackgroundColor(8));
		this.archiveButton.setName(Resources.loadString(
				"COLORSDESKTOPCONFIGURATIONBACKGROUND_ARCHIVE", "VueDialog"));

		this.archiveButton.setToolTipText(archiveButton.getName() + " "
				+ archiveButton.getCIcon().getName());

		// Applies a read-only flag that may have been set before the buttons existed.
		boolean enabled = !readOnly;

		this.documentButton.setEnabled(enabled);
		this.spreadsheetButton.setEnabled(enabled);
		this.databaseButton.setEnabled(enabled);
		this.archiveButton.setEnabled(enabled);
	}

	/**
	 * Throws NullPointerException if setConfiguration has not been called yet.
	 */
	private Color getBackgroundColor(int type) {
		return this.configuration.getBackColorConfiguration().getColor(type);
	}

	@Override
	public void setReadOnly(boolean isReadOnly) {
		this.readOnly = isReadOnly;

		// All four buttons are created together in initButtons, so checking one for null covers
		// the rest.
		if (this.documentButton != null) {
			this.documentButton.setEnabled(!isReadOnly);
			this.spreadsheetButton.setEnabled(!isReadOnly);
			this.databaseButton.setEnabled(!isReadOnly);
			this.archiveButton.setEnabled(!isReadOnly);
		}
	}

	@Override
	public Component getPage() {
		// Built once; later calls return the same component and buttons, so colors chosen earlier
		// stay on screen.
		if (page != null) {
			return page;
		}

		initButtons();
		FormLayout layout = new FormLayout(
				"6dlu, pref, 10dlu, pref, 10dlu, default:grow");

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.i(1);
		builder.C();

		builder.g(this.getResource("DOCUMENT"));

		builder.j();

		builder.a(this.getResource("BACKGROUND_NOACCKEY"),
				documentButton);

		builder.j();

		builder.g(this.getResource("SPREADSHEET"));

		builder.j();

		builder
				.a(this.getResource("BACKGROUND_NOACCKEY"),
						spreadsheetButton);

		builder.j();

		builder.g(this.getResource("DATABASE"));

		builder.j();

		builder.a(this.getResource("BACKGROUND_NOACCKEY"),
				databaseButton);

		builder.j();

		builder.g(this.getResource("ARCHIVE"));

		builder.j();

		builder.a(this.getResource("BACKGROUND_NOACCKEY"),
				archiveButton);

		page = builder.B();

		return page;

	}

	@Override
	public void setConfiguration(Configuration config) {

		this.configuration = config;

	}

	/**
	 * The buttons must exist, since looking up a null key in the Hashtable throws
	 * NullPointerException. Each index is written only when its button has a color in the table;
	 * otherwise the stored value is kept.
	 */
	@Override
	public void updateProperties() {
		BackgroundColorConfiguration backconfig = configuration
				.getBackColorConfiguration();

		Color backColor = this.getButtonColor(documentButton);

		if (backColor != null) {
			backconfig.setColor(4,
					backColor);
		}

		backColor = this.getButtonColor(spreadsheetButton);

		if (backColor != null) {
			backconfig.setColor(5,
					backColor);
		}

		backColor = this.getButtonColor(databaseButton);

		if (backColor != null) {
			backconfig.setColor(7,
					backColor);
		}

		backColor = this.getButtonColor(archiveButton);

		if (backColor != null) {
			backconfig.setColor(8,
					backColor);
		}

	}

	@Override
	public String getTitle() {
		return this.getResource("DESKTOP_OFFICE");
	}

}
