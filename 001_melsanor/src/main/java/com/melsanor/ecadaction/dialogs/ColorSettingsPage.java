/*
 * Shows six color buttons (background, selection, the two set colors, board and component) and
 * writes the chosen colors back to a Configuration. setConfiguration only stores the
 * configuration. The first getPage call runs initControls, which reads every color from that
 * configuration, so setConfiguration must come before the first getPage. The panel is built once
 * and cached, so later configuration changes do not refresh the buttons. The readOnly flag is kept
 * in a field so that buttons created after setReadOnly still get the right enabled state.
 * updateProperties copies each non-null button color back: the background goes into entry 6 of the
 * back color configuration, and the others go into the ECAD configuration as packed RGB ints.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.vueaction.dialogs.AbstractColorPage;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

/**
 * Color page for options pane.
 */
public class ColorSettingsPage extends AbstractColorPage {

	private CButton backColorButton = null;
	private CButton selectionColorButton = null;
	private CButton firstSetColorButton = null;
	private CButton secondSetColorButton = null;
	private CButton boardColorButton = null;
	private CButton componentColorButton = null;
	private CLabel headerLabel = null;
	/**
	 * Kept even when the buttons do not exist yet, because initControls applies it when it creates
	 * them inside the first getPage.
	 */
	boolean readOnly =false;
	private Configuration configuration = null; // set by caller
	private Component pageComponent = null;
	
	      
	/**
	 * Unlike its sibling pages, the constructor creates no controls; that waits for getPage, after
	 * the configuration is known.
	 */
	public ColorSettingsPage(VueBasicDialog dialog) {
		super(dialog);
	}
	
	protected void initControls() {
		backColorButton = createColorButton(getBackColor());
		selectionColorButton = createColorButton(getSelectionColor());
		
		firstSetColorButton = createColorButton(getFirstSetColor());
		secondSetColorButton = createColorButton(getSecondSetColor());
	
		boardColorButton = createColorButton(getBoardColor());
		componentColorButton = createColorButton(getComponentColor());

		// Each button is enabled only when the page is editable, matching what setReadOnly does
		// for buttons that already exist.
		boolean noedit = readOnly;
		backColorButton.setEnabled(!noedit);
		selectionColorButton.setEnabled(!noedit);
		firstSetColorButton.setEnabled(!noedit);
		secondSetColorButton.setEnabled(!noedit);
		boardColorButton.setEnabled(!noedit);
		componentColorButton.setEnabled(!noedit);
	}
	
	/**
	 * Reads entry 6 of the back color configuration, the same entry updateProperties writes, so a
	 * saved background comes back on the next load.
	 */
	private Color getBackColor() {
		return configuration.getBackColorConfiguration().getColor(6);
	}
	
	/**
	 * The stored int is a packed RGB value, and Color(int) treats it as opaque. For example,
	 * 0x00FF00 gives opaque green, and saving it back through getRGB stores 0xFF00FF00, which
	 * again loads as the same green.
	 */
	private Color getSelectionColor() {
		return new Color(configuration.getEcadConfiguration().getSelectionColor());		
	}

	private Color getFirstSetColor() {
		return new Color(configuration.getEcadConfiguration().getFirstSetColor());
	}

	private Color getSecondSetColor() {
		return new Color(configuration.getEcadConfiguration().getSecondSetColor());
	}

	private Color getBoardColor() {
		return new Color(configuration.getEcadConfiguration().getBoardColor());
	}
	
	private Color getComponentColor() {
		return new Color(configuration.getEcadConfiguration().getComponentColor());
	}
	
	/**
	 * Later calls return the cached panel, so initControls and the layout run only once per page
	 * instance.
	 */
	public Component getPage() {
		if (pageComponent != null) {
			return pageComponent;
		}

		this.initControls();

		// The columns are a 6dlu indent, the labels, a 10dlu gap, the buttons and a growing
		// filler. Odd rows hold content and even rows are gaps. The 10dlu gap in row 10 sets the
		// 3D section apart from the common colors above it.
		FormLayout layout = new FormLayout (
			    "6dlu, pref, 10dlu, pref, default:grow",
			    "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 10dlu, " +
			    "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");
		PanelBuilder 	builder = new PanelBuilder ( layout);

		builder.setDefaultDialogBorder();
		// The first separator sits in row 1, above the first label and button pair in row 3.
		builder.addSeparator(getString("COMMON"));
		
		CellConstraints constraints = new CellConstraints ();
		
		builder.addLabel (getString("BACKGROUND_NOACCKEY"), constraints.xy (2, 3));
		builder.add ((Component)backColorButton, constraints.xy (4, 3));
		
		builder.addLabel (getString("SELECTION"), constraints.xy (2, 5));
		builder.add ((Component)selectionColorButton, constraints.xy (4, 5));
	
		builder.addLabel (getString("MINDIST_SET1"), constraints.xy (2, 7));
        builder.add ((Component)firstSetColorButton, constraints.xy (4, 7));
		builder.addLabel (getString("MINDIST_SET2"), constraints.xy (2, 9));
	    builder.add ((Component)secondSetColorButton, constraints.xy (4, 9));
		

        // Spans all five columns of row 11, so the 3D separator runs the full width, like the
        // first one.
        builder.addSeparator (getString("3D_VIEW"), constraints.xyw (1, 11, 5));
        builder.addLabel (getString("ECAD_3D_BOARDCOLOR"), constraints.xy (2, 13));
        builder.add ((Component)boardColorButton, constraints.xy (4, 13));
        builder.addLabel (getString("ECAD_3D_COMPONENTCOLOR"), constraints.xy (2, 15));
        builder.add ((Component)componentColorButton, constraints.xy (4, 15));
				
		pageComponent = builder.getPanel();
		return pageComponent;
	}

	/**
	 * The null check on backColorButton covers all six buttons, because initControls creates them
	 * together. Before that point only the flag is recorded.
	 */
	public void setReadOnly(boolean flag) {
		readOnly = flag;
		
		if (backColorButton != null) {
			backColorButton.setEnabled(!flag);
			selectionColorButton.setEnabled(!flag);
			firstSetColorButton.setEnabled(!flag);
			secondSetColorButton.setEnabled(!flag);
			boardColorButton.setEnabled(!flag);
			componentColorButton.setEnabled(!flag);
		}
	}

	/**
	 * Only stores the reference; the buttons read from it when initControls runs.
	 */
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}
	
	/**
	 * Stores the chosen colors in the configuration.
	 */
	public void updateProperties() {
		// A color is written only when the button yields a non-null one, so a null result leaves
		// the stored value as it was.
		Color backColor = getButtonColor(backColorButton);
		 if (backColor != null) {
			 configuration.getBackColorConfiguration().setColor(6, backColor);
		 }
		
		 // The five ECAD colors are stored as getRGB ints, which the matching getters turn back
		 // into Colors with new Color(int).
		 EcadConfiguration ecadConfiguration = configuration.getEcadConfiguration();
		 Color selectionColor = getButtonColor(selectionColorButton); 
		 if (selectionColor != null) {
			 ecadConfiguration.setSelectionColor(selectionColor.getRGB());
		 }
		 Color firstSetColor = getButtonColor(firstSetColorButton); 
		 if (firstSetColor != null) {
			 ecadConfiguration.setFirstSetColor(firstSetColor.getRGB());
		 }
		 Color secondSetColor = getButtonColor(secondSetColorButton); 
		 if (secondSetColor != null) {
			 ecadConfiguration.setSecondSetColor(secondSetColor.getRGB());
		 }		 
		 Color boardColor = getButtonColor(boardColorButton); 
		 if (boardColor != null) {
			 ecadConfiguration.setBoardColor(boardColor.getRGB());
		 }
		 Color componentColor = getButtonColor(componentColorButton); 
		 if (componentColor != null) {
			 ecadConfiguration.setComponentColor(componentColor.getRGB());
		 }
	}
	
	public String getName() {
		return getString("COLORS");
	}

	@Override
	public String getTitle() {
		return getString("EDA-COLORS");
	}
}
