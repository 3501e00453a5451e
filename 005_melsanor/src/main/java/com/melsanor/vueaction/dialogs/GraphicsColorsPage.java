/*
 * Configuration page for two background colors, one for monochrome and one for color raster
 * images, kept at indices 2 and 3 of the background color configuration. The configuration has to
 * be set before the first getPage call, which builds both color buttons from it and caches the
 * page. updateProperties later copies each color held in the base page's table back to the same
 * indices, and setReadOnly toggles both buttons.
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

public class GraphicsColorsPage extends AbstractColorPage {

	private CButton monoButton = null;
	private CButton colorButton = null;
	boolean readOnly = false;
	private Configuration configuration = null;
	private Component page = null;

	public GraphicsColorsPage(VueBasicDialog owner) {
		super(owner);
	}

	protected void initButtons()
	{
	    // monochrome raster background
		monoButton = createColorButton(getBackgroundColor(2));

		monoButton.setName(Resources.loadString(
				"COLORGRAPHICSCONFIGURATION_BACKGROUND_MONO", "VueDialog"));

		// The tooltip is built after the localized name replaces the color name, giving the label
		// followed by the color name.
		monoButton.setToolTipText(monoButton.getName() + " "
				+ monoButton.getCIcon().getName());

		// color raster background
		colorButton = createColorButton(getBackgroundColor(3));

		colorButton.setName(Resources.loadString(
				"COLORGRAPHICSCONFIGURATION_BACKGROUND_COLOR", "VueDialog"));

		colorButton.setToolTipText(colorButton.getName() + " "
				+ colorButton.getCIcon().getName());
		// A read-only flag set before the page was built takes effect here.
		boolean isEnabled = !readOnly;

		colorButton.setEnabled(isEnabled);
		monoButton.setEnabled(isEnabled);

	}

	private Color getBackgroundColor( int type ) 
	{
		
		return this.configuration.getBackColorConfiguration().getColor( type );
	}
	
	@Override
	public Component getPage()
	{
		// Built once; later calls return the same component with the same buttons.
		if (page != null)
			return page;

		initButtons();
		FormLayout layout = new FormLayout(
				"6dlu, pref, 10dlu, pref, 10dlu, default:grow");

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.i(1);

		builder.C();

		builder.g(this.getResource("MONORASTER"));

		builder.j();

		builder.a(this.getResource("BACKGROUND_NOACCKEY"),monoButton);

		builder.j();

		// color raster
		builder.g(this.getResource("COLORRASTER"));

		builder.j();

		builder.a(this.getResource("BACKGROUND_NOACCKEY"),colorButton);

            page = builder.B();
		
		return page;
	}
	
	@Override
	public void setConfiguration(Configuration config) {
		this.configuration = config;
	}
	
	@Override
	public void updateProperties() {
		BackgroundColorConfiguration backconfig = configuration
				.getBackColorConfiguration();

		// A null result means the button has no color in the table, so the stored value is kept.
		Color backColor = (Color) this.getButtonColor(monoButton);

		if (backColor != null) {
			backconfig.setColor(2, backColor);
		}

		// color raster background
		backColor =  (Color) this.getButtonColor(colorButton);

		if (backColor != null) 
		{
			backconfig.setColor(3,
					backColor);
		}

	}
	
	@Override
	public void setReadOnly(boolean isReadOnly) {
		this.readOnly = isReadOnly;

		// Both buttons are created together, so checking colorButton alone is enough.
		if (this.colorButton != null) {
			boolean enabled = !isReadOnly;
			this.colorButton.setEnabled(enabled);
			this.monoButton.setEnabled(enabled);
		}
	}
	
	@Override
	public String getTitle()
	{
		return this.getResource("GRAPHICS");
	}

}
