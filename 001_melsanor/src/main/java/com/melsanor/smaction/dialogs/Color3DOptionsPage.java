/*
 * Builds a page of twelve color buttons for the 3D color profile and writes their colors back into
 * that profile. setConfiguration must run first, because getPage builds the buttons lazily on its
 * first call and initComponents reads each starting color from the configuration's color profile
 * by index. The read-only flag is kept in a field so it takes effect whether setReadOnly runs
 * before or after the buttons exist. updateProperties copies each button's color back to the same
 * profile index it was read from.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.vueaction.dialogs.AbstractColorPage;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.builder.PanelBuilder;

import java.awt.Color;
import java.awt.Component;

/**
 * Color options page.
 *
 */
public class Color3DOptionsPage extends AbstractColorPage
{
	//
	// buttons for colors definition
	//
	private CButton backgroundButton = null;
	private CButton selectionButton = null;
	private CButton measureButton = null;
	private CButton minDistSet1Button = null;
	private CButton minDistSet2Button = null;
	private CButton entityDefButton = null;
	private CButton edgesButton = null;
	private CButton highlightButton = null;
	private CButton fillButton = null;
	private CButton vertexButton = null;
	private CButton edgeButton = null;
	private CButton faceButton = null;
	
	/**
	 * Remembered so that initComponents can apply the state when the buttons are built after
	 * setReadOnly has already run.
	 */
	boolean readOnly = false;

	private Configuration configuration = null;

	/**
	 * Cached panel; once set, getPage returns it without rebuilding the buttons or rereading
	 * colors.
	 */
	private Component page = null;
	
	public Color3DOptionsPage( VueBasicDialog parent )
	{
		super( parent );
	}

	/**
	 * Prepares all buttons by retrieving current colors from the
	 * configuration object.
	 */
	protected void initComponents()
	{
		// Profile indices are 0 background, 1 entity definition, 2 selection, 3 edges, 4
		// highlight, 5 fill, 6 measure, 7 vertex, 8 edge, 9 face, and 10 and 11 the two minimum
		// distance sets. updateProperties writes back to the same indices, so both places must
		// change together.
		backgroundButton = createColorButton( getProfileColor( 0 ) );
		selectionButton = createColorButton( getProfileColor( 2 ) );
		measureButton = createColorButton( getProfileColor( 6 ) );
		minDistSet1Button = createColorButton( getProfileColor( 10 ) );
		minDistSet2Button = createColorButton( getProfileColor( 11 ) );

		entityDefButton = createColorButton( getProfileColor( 1 ) );
		edgesButton = createColorButton( getProfileColor( 3 ) );
		highlightButton = createColorButton( getProfileColor( 4 ) );
		fillButton = createColorButton( getProfileColor( 5 ) );

		vertexButton = createColorButton( getProfileColor( 7 ) );
		edgeButton = createColorButton( getProfileColor( 8 ) );
		faceButton = createColorButton( getProfileColor( 9 ) );
		
		// Uses the stored flag because setReadOnly may have been called while the buttons were
		// still null, in which case it skipped them.
		boolean roCheck = readOnly;
		backgroundButton.setEnabled( !roCheck );
		selectionButton.setEnabled( !roCheck );
		measureButton.setEnabled( !roCheck );
		minDistSet1Button.setEnabled( !roCheck );
		minDistSet2Button.setEnabled( !roCheck );

		entityDefButton.setEnabled( !roCheck );
		edgesButton.setEnabled( !roCheck );
		highlightButton.setEnabled( !roCheck );
		fillButton.setEnabled( !roCheck );

		vertexButton.setEnabled( !roCheck );
		faceButton.setEnabled( !roCheck );
		edgeButton.setEnabled( !roCheck );
	}

	private Color getProfileColor( int index )
	{ 
		// The Color(int) constructor ignores the top byte, so a stored 0x00FF0000 yields opaque
		// red, and saving it back through getRGB writes 0xFFFF0000. A null configuration here
		// throws NullPointerException, which is why setConfiguration must come before getPage.
		return new Color( configuration.getSMConfiguration().getColorProfile().getColor( index ) );
	}
	
	/**
	 * Layouts the controls into a grid. As button are initialized with actual
	 * colors they are as well kept into local attributes for future save.
	 */
	public Component getPage()
	{
		if ( page != null ) return page;
		
		// Buttons are created here rather than in the constructor, so they show the colors of the
		// configuration set before the first call; a later setConfiguration does not refresh them.
		initComponents();
		
		String spacer = "10dlu";
		// Columns alternate a label, a spacer and a button for two label/button pairs. Rows hold
		// the common section at rows 3 to 7, the section highlight at 11 and 13, and the geometry at
		// 17 and 19.
		FormLayout layout = new FormLayout(
			"6dlu, pref, " + spacer + ", pref, " + spacer + ", pref, " + spacer + ", pref" +
			", default:grow",
			"pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 10dlu, pref, 5dlu, pref, 5dlu, pref, 10dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu"
		);
		// Labels go in columns 2 and 6 and buttons in columns 4 and 8; column 9 takes the leftover
		// width, which is why the later separators span all nine columns.
		PanelBuilder builder = new PanelBuilder( layout );
		builder.setDefaultDialogBorder();

		// get common options section		
		builder.addSeparator( getString("COMMON") );
		// The first separator is added without explicit constraints, while the two later ones are
		// placed at rows 9 and 15 to sit in the 10dlu gaps between sections.
		CellConstraints cc = new CellConstraints();
		builder.addLabel( getString( "BACKGROUND_NOACCKEY" ), cc.xy( 2, 3 ) );
		builder.add( (Component) backgroundButton, cc.xy( 4, 3 ) );
		builder.addLabel( getString( "SELECTION" ), cc.xy(	2, 5 ) );
		builder.add( (Component) selectionButton, cc.xy(	4, 5 ) );
		builder.addLabel( getString("ENTITY_DEF"), cc.xy( 2, 7 ) );
		builder.add( (Component) entityDefButton, cc.xy( 4, 7 ) );
		builder.addLabel( getString( "MEASURE" ), cc.xy( 6, 3 ) );
		builder.add( (Component) measureButton, cc.xy( 8, 3 ) );
		builder.addLabel( getString( "MINDIST_SET1" ), cc.xy( 6, 5 ) );
		builder.add( (Component) minDistSet1Button, cc.xy( 8, 5 ) );
		builder.addLabel( getString( "MINDIST_SET2" ), cc.xy( 6, 7 ) );
		builder.add( (Component) minDistSet2Button, cc.xy( 8, 7 ) );

		builder.addSeparator( getString( "SECTION_HIGHLIGHT" ), cc.xyw( 1, 9, 9 ) );
		builder.addLabel( getString( "EDGES" ), cc.xy( 2, 11 ) );
		builder.add( (Component) edgesButton, cc.xy( 4, 11 ) );
		builder.addLabel( getString( "FILL" ), cc.xy( 6, 11 ) );
		builder.add( (Component) fillButton, cc.xy( 8, 11 ) );
		builder.addLabel( getString( "SECTION_FILL_HATCH" ), cc.xy( 2, 13 ) );
		builder.add( (Component) highlightButton, cc.xy( 4, 13 ) );

		builder.addSeparator( getString( "GEOMETRY_HIGHLIGHT" ), cc.xyw( 1, 15, 9 ) );
		builder.addLabel( getString( "VERTEX" ), cc.xy( 2, 17 ) );
		builder.add( (Component) vertexButton, cc.xy( 4, 17 ) );
		builder.addLabel( getString( "EDGE" ), cc.xy( 6, 17 ) );
		builder.add( (Component) edgeButton, cc.xy( 8, 17 ) );
		builder.addLabel( getString( "FACE" ), cc.xy( 2, 19 ) );
		builder.add( (Component) faceButton, cc.xy( 4, 19 ) );

		page = builder.getPanel();
		return page;
	}

	/**
	 * Enables/disables all controls of the page.
	 * @param readOnly indicates whether page should display editable content (false) or uneditable (true).
	 */
	public void setReadOnly( boolean readOnly )
	{
		this.readOnly = readOnly;

		// All buttons are created together in initComponents, so testing this one tells whether
		// any of them exist yet.
		if ( backgroundButton != null ) {
			backgroundButton.setEnabled( !readOnly );
			selectionButton.setEnabled( !readOnly );
			measureButton.setEnabled( !readOnly );
			minDistSet1Button.setEnabled( !readOnly );
			minDistSet2Button.setEnabled( !readOnly );

			entityDefButton.setEnabled( !readOnly );
			edgesButton.setEnabled( !readOnly );
			highlightButton.setEnabled( !readOnly );
			fillButton.setEnabled( !readOnly );

			vertexButton.setEnabled( !readOnly );
			edgesButton.setEnabled( !readOnly );
			faceButton.setEnabled( !readOnly );
			edgeButton.setEnabled( !readOnly );
		}
	}

	/**
	 * Assigns new configuration object.
	 * @param configuration configuration object to use for save color options
	 */
	public void setConfiguration( Configuration configuration )
	{
		// Only stores the reference; buttons that have already been built keep the colors they
		// were given.
		this.configuration = configuration;
	}

	/**
	 * Reads controls&apos; settings into the configuration object. Actually
	 * only settings of color options are subject to persistance.
	 */
	public void updateProperties()
	{
		// Each color is written only when getButtonColor returns non-null; otherwise the profile
		// keeps its previous value at that index.
		SMColorsConfiguration colorProfile = configuration.getSMConfiguration().getColorProfile();

		// read data from the selected colors 

		Color color = getButtonColor( backgroundButton );
		if ( color != null )
			colorProfile.setColor( 0, color.getRGB() );
		color = getButtonColor( selectionButton );
		if ( color != null )
			colorProfile.setColor( 2, color.getRGB() );
		color = getButtonColor( measureButton );
		if ( color != null )
			colorProfile.setColor( 6, color.getRGB() );
		color = getButtonColor( minDistSet1Button );
		if ( color != null )
			colorProfile.setColor( 10, color.getRGB() );
		color = getButtonColor( minDistSet2Button );
		if ( color != null )
			colorProfile.setColor( 11, color.getRGB() );

		color = getButtonColor( entityDefButton );
		if ( color != null )
			colorProfile.setColor( 1, color.getRGB() );
		color = getButtonColor( edgesButton );
		if ( color != null )
			colorProfile.setColor( 3, color.getRGB() );
		color = getButtonColor( highlightButton );
		if ( color != null )
			colorProfile.setColor( 4, color.getRGB() );
		color = getButtonColor( fillButton );
		if ( color != null )
			colorProfile.setColor( 5, color.getRGB() );

		color = getButtonColor( vertexButton );
		if ( color != null )
			colorProfile.setColor( 7, color.getRGB() );
		color = getButtonColor( edgeButton );
		if ( color != null )
			colorProfile.setColor( 8, color.getRGB() );
		color = getButtonColor( faceButton );
		if ( color != null )
			colorProfile.setColor( 9, color.getRGB() );
		
	}
	
	public String getName()
	{
		return getString( "COLORS" );
	}

	public String getTitle()
	{
		return getString( "3D-COLORS" );
	}

}
