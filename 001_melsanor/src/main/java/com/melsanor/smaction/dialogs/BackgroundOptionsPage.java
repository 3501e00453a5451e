package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CToggleButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListDataListener;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.AbstractConfigPage;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.builder.PanelBuilder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ListSelectionModel;

/**
 * Background options page. Uses 'SMConfiguration'.
 *
 */
public class BackgroundOptionsPage extends AbstractConfigPage
	implements CListDataListener, CListSelectionListener, ActionListener
{
	//
	// attributes
	//
	private final static int buttonSize = 36;
	private final static int iconSize = 24;
	private final static Color highlightColor = Color.BLUE;
	private final static String defaultAngle = "135";
	private final static String defaultPosition = "TOP_LEFT";
	
	private CRadioButton plainRadio; 
	private CRadioButton directionalRadio; 
	private CRadioButton radialRadio;
	private CPanel typeButtonPanel = null;
	private CPanel plainPanel = null;
	private CPanel directionalPanel = null;
	/**
	 * Maps each angle string from angleGrid to its toggle button, so a stored background type can
	 * be matched back to a button. The blank centre cell is never put in, so it holds eight
	 * entries.
	 */
	Map directionalButtons = null;
	/**
	 * The angles in degrees follow each cell's place in the 3x3 grid: 0 points right, 90 up, 180
	 * left, 270 down. The centre cell has no direction and is left empty.
	 */
	private static String[][] angleGrid = { { "135", "90", "45" },
											{ "180", "", "0" },
											{ "225", "270", "315" } };
	private CPanel radialPanel = null;
	/**
	 * Maps each position name from positionGrid to its toggle button. All nine cells are filled,
	 * so every name has an entry.
	 */
	Map radialButtons = null;
	private static String[][] positionGrid = {	{ "TOP_LEFT", "TOP", "TOP_RIGHT" },
												{ "LEFT", "CENTER", "RIGHT" },
												{ "BOTTOM_LEFT", "BOTTOM", "BOTTOM_RIGHT" } };
	private CardLayout cardLayout = new CardLayout();
	private CPanel cardPanel = null;
	private CPanel mainPanel = null;
												
	//
	// local attributes
	//
	private final static String entrySeparator = ";";
	private final static String fieldSeparator = ",";
	
	//
	// controls
	//
	private CList imageList;
	private CScrollPane imageScrollPane;
	private CButton addButton;
	private CButton editButton;
	private CButton removeButton;
	private CButton upButton;
	private CButton downButton;
	private Vector images = new Vector();
	/**
	 * The order is the stored stretch index: a spec's stretch value indexes this array when
	 * saving, and stretchIndex reverses the lookup on load.
	 */
	private String[] stretchModes = {"NONE", "FILL", "UNIFORM", "UNIFORM_TO_FILL"};
	private final static int defaultStretchIndex = 0;
	/**
	 * The order is the stored position index and matches positionGrid read row by row. Index 0 is
	 * TOP_LEFT, the same as defaultPosition.
	 */
	private String[] positionNames = {"TOP_LEFT", "TOP", "TOP_RIGHT", "LEFT", "CENTER", 
											"RIGHT", "BOTTOM_LEFT", "BOTTOM", "BOTTOM_RIGHT"};
	private final static int defaultPositionIndex = 0;
	
	private Configuration configuration;
	
	private Component  pageComponent = null;
	
	/** type of Background Fill option */
	private String backgroundType = "PLAIN";
	
	/**
	 * Constructs new page.
	 */
	public BackgroundOptionsPage( VueBasicDialog parent )
	{
		super( parent );
		initComponents();
	}
	
	/**
	 * Creates and initializes controls.
	 */
	protected void initComponents()
	{		
		// The shared group keeps the three type radios mutually exclusive.
		CButtonGroup group = GUIFactory.createButtonGroup();
		plainRadio = getDialog().addRadioButton( 
			"PLAIN_GRADIENT", group, null );
		directionalRadio = getDialog().addRadioButton( 
			"DIRECTIONAL_GRADIENT", group, null );
		radialRadio = getDialog().addRadioButton( 
			"RADIAL_GRADIENT", group, null );
			
		// card layout options panel for each type
		cardPanel = GUIFactory.createPanel( cardLayout );
		plainPanel = GUIFactory.createPanel();
		directionalPanel = createDirectionalPanel();
		radialPanel = createRadialPanel();
		cardPanel.add( (Component) plainPanel, "Plain" );
		cardPanel.add( (Component) directionalPanel, "Directional" );
		cardPanel.add( (Component) radialPanel, "Radial" );
		// Plain shows first. setConfiguration later switches the card to match the stored type.
		cardLayout.show( (Container) cardPanel, "Plain" );
		
		// layout for mixing radio buttons with card panel
		typeButtonPanel = GUIFactory.createPanel( new StackLayout( 1, 0, 0, 0 ) );
		typeButtonPanel.add( (Component) plainRadio );
		typeButtonPanel.add( (Component) directionalRadio );
		typeButtonPanel.add( (Component) radialRadio );
		mainPanel = GUIFactory.createPanel( new BorderLayout() );
		mainPanel.add( (Component) typeButtonPanel, BorderLayout.WEST );
		mainPanel.add( (Component) cardPanel, BorderLayout.EAST );

		// add action listeners to type buttons
		plainRadio.addActionListener( new BackgroundTypeListener( this, "PLAIN" ) );
		directionalRadio.addActionListener( new BackgroundTypeListener( this, "90" ) );
		radialRadio.addActionListener( new BackgroundTypeListener( this, "CENTER" ) );
		
		// Background images list controls
		imageList = GUIFactory.createList( true );
		imageList.addListSelectionListener( this );
		// Single selection matches edit and valueChanged, which act on one index only.
		imageList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		imageScrollPane = GUIFactory.createScrollPane( imageList );
		imageScrollPane.setPreferredSize( new Dimension( 200, 100 ) );
		imageScrollPane.setOpaque( true );
		
		addButton = getDialog().createButton( "ADD_" );
		addButton.addActionListener( this );

		editButton = getDialog().createButton( "EDIT_" );
		editButton.addActionListener( this );
		// Edit, remove, up and down start disabled until valueChanged sees a valid selection.
		editButton.setEnabled(false);

		removeButton = getDialog().createButton( "REMOVE" );
		removeButton.addActionListener( this );
		removeButton.setEnabled(false);

		upButton = getDialog().createButton( "UP" );
		upButton.addActionListener( this );
		upButton.setEnabled(false);

		downButton = getDialog().createButton( "DOWN" );
		downButton.addActionListener( this );
		downButton.setEnabled(false);
	}
	
	/**
	 * Create card panel with buttons for directional gradient fill
	 */
	private CPanel createDirectionalPanel()
	{
		// setup panel for grid layout
		CPanel panel = GUIFactory.createPanel(
			new StackLayout( 3, 5, 3, 3 ) );
			
		// maintain map of angle => button to set for visual selection
		directionalButtons = new HashMap();
			
		// button group for correct toggle operation
		CButtonGroup group = GUIFactory.createButtonGroup();

		// create angle buttons
		for ( int row = 0; row < 3; row++ ) {
			// Buttons are added row by row, so the StackLayout with three per row reproduces the
			// grid.
			for ( int col = 0; col < 3; col++ ) {
				CToggleButton button = GUIFactory.createToggleButton();
				button.setPreferredSize( new Dimension( buttonSize, buttonSize ) );
				panel.add( (Component) button );
				// The centre cell is still added, but hidden and disabled, so the other eight keep
				// their grid places. It gets no command and no map entry.
				if ( row == 1 && col == 1 ) {
					button.setVisible( false );
					button.setEnabled( false );
				} else {
					button.setIcon(	createDirectionalIcon( row, col ) );
					String command = angleGrid[ row ][ col ];
					button.setActionCommand( command );
					button.addActionListener( new BackgroundTypeListener( this, null ) );
					directionalButtons.put( command, button );
					group.add( button );
				}
			}
		}
		return panel;
	}
	
	/**
	 * Create card panel with buttons for radial gradient fill
	 */
	private CPanel createRadialPanel()
	{
		// setup panel for grid layout
		CPanel panel = GUIFactory.createPanel(
			new StackLayout( 3, 5, 3, 3 ) );
		
		// maintain map of position => button to set for visual selection
		radialButtons = new HashMap();
		
		// button group for correct toggle operation
		CButtonGroup group = GUIFactory.createButtonGroup();
		
		// create position buttons
		for ( int row = 0; row < 3; row++ ) {
			for ( int col = 0; col < 3; col++ ) {
				// Unlike the directional grid, the centre cell here is a real choice, CENTER.
				CToggleButton button = GUIFactory.createToggleButton();
				button.setPreferredSize( new Dimension( buttonSize, buttonSize ) );
				button.setIcon( createRadialIcon( row, col ) );
				String command = positionGrid[ row ][ col ];
				button.setActionCommand( command );
				button.addActionListener( new BackgroundTypeListener( this, null ) );
				radialButtons.put( command, button );
				group.add( button );
				panel.add( (Component) button );
			}
		}
		return panel;
	}
	
	/**
	 * Adds, edits, removes or moves background images.
	 */
	public void actionPerformed( ActionEvent e )
	{
		Object source = e.getSource();
		if ( source == addButton ) {
			// A new entry starts with an empty path and the default stretch and position indices,
			// both 0.
			BackgroundImageEditDialog editor = new BackgroundImageEditDialog( getDialog().getFrame(), "", defaultStretchIndex, defaultPositionIndex );
			editor.setVisible( true );
			if ( editor.isConfirmed() ) {
				images.addElement( editor.getSelectedPath() );
				refreshImageList( images );
			}
		} else if ( source == editButton ) {
			Object imageEntry = null;
			int[] selectedIndices = imageList.getSelectedIndices();
			// Editing needs exactly one selected row. Otherwise it does nothing.
			if ( selectedIndices == null || !(selectedIndices.length == 1)) {
				return;
			} else {
				BackgroundImageSpec bgImageSpec = ( BackgroundImageSpec )images.elementAt ( selectedIndices[0] );
				BackgroundImageEditDialog editor = new BackgroundImageEditDialog( getDialog().getFrame(),bgImageSpec.getPath(), bgImageSpec.getStretch(), bgImageSpec.getPosition() );
				editor.setVisible( true );
				if ( editor.isConfirmed() ) {
					images.set(selectedIndices[0], editor.getSelectedPath());
					refreshImageList( images );
				}
			}
		} else if ( source == removeButton ) {
			int[] selectedIndices = imageList.getSelectedIndices();
			if ( selectedIndices != null ) {
				// Removes from the highest index down so the lower selected indices stay valid
				// after each removal.
				for ( int i = selectedIndices.length - 1; i >= 0; i-- ) {
					images.removeElementAt( selectedIndices[i] );
				}
				refreshImageList( images );
			}
		} else if ( source == upButton ) {
			int[] selectedIndices = imageList.getSelectedIndices();
			// Selection should be available and should not be first in the list
			if ( selectedIndices != null && selectedIndices.length > 0 && selectedIndices[ 0 ] != 0 ) {
				// In ascending order each item takes the slot above it, and the index array is
				// updated in place. Selecting it again afterwards keeps the moved rows
				// highlighted. For example, [2,3] becomes [1,2].
				for ( int i = 0; i < selectedIndices.length; i++ ) {
					Object imageLocn = images.elementAt( selectedIndices[ i ] );
					images.removeElementAt( selectedIndices[ i ] );
					selectedIndices[ i ]--;
					images.insertElementAt( imageLocn, selectedIndices[ i ] );
				}
				refreshImageList( images );
				imageList.setSelectedIndices( selectedIndices );
			}
		} else if ( source == downButton ) {
			int[] selectedIndices = imageList.getSelectedIndices();
			// Selection should be available and should not be last in the list
			if ( selectedIndices != null && selectedIndices.length > 0 && selectedIndices[ selectedIndices.length - 1 ] != images.size() -1 ) {
				for ( int i = 0; i < selectedIndices.length; i++ ) {
					Object imageLocn = images.elementAt( selectedIndices[ i ] );
					images.removeElementAt( selectedIndices[ i ] );
					// The index is updated in place so the selection can be restored on the moved
					// rows after refreshImageList.
					selectedIndices[ i ]++;
					images.insertElementAt( imageLocn, selectedIndices[ i ] );
				}
				refreshImageList( images );
				imageList.setSelectedIndices( selectedIndices );
			}			
		}
	}
	
	/**
	 *	Instantiate icon for selecting directional gradents
	 *
	 */
	private CIcon createDirectionalIcon( int row, int col )
	{
		PAN_CtlPoint startPoint = new PAN_CtlPoint();
		PAN_CtlPoint endPoint = new PAN_CtlPoint();

		// setup the y value of the gradient points
		switch ( row ) {
			case 0 :
				startPoint.y =  0;
				endPoint.y = 24;
				break;
			case 1 :
				startPoint.y =  0;
				endPoint.y =  0;
				break;
			default :
				startPoint.y = 24;
				endPoint.y = 0;
				break;
		}
		
		// setup the x value of the gradient points
		switch ( col ) {
			case 0 :
				startPoint.x =  0;
				endPoint.x = 24;
				break;
			case 1 :
				startPoint.x =  0;
				endPoint.x =  0;
				break;
			case 2 :
				startPoint.x = 24;
				endPoint.x = 0;
				break;
			default :
				break;
		}
		
		// create the icon from the two gradient points
		return new GradientIcon( highlightColor, iconSize, startPoint, endPoint );
	}
	
	/**
	 *	Instantiate icon for selecting radial gradient positions
	 *
	 */
	private CIcon createRadialIcon( int row, int col )
	{
		PAN_CtlPoint center = new PAN_CtlPoint();

		// setup the y value of the radial center point
		switch ( row ) {
			case 0 : center.y =  0; break;
			case 1 : center.y = 12; break;
			default : center.y = 23; break;
		}
		
		// setup the x value of the radial center point
		switch ( col ) {
			case 0 : center.x =  0; break;
			case 1 : center.x = 12; break;
			case 2 : center.x = 23; break;
			default : break;
		}
		
		// create the icon from the radial center point
		return new RadialGradientIcon( highlightColor, iconSize, center );
	}
	
	/**
	 * Creates layout that combines all controls for background options tab.
	 */
	public Component getPage()
	{
		// The page is built once and cached. Later calls return the same component.
		if ( pageComponent != null ) return pageComponent;

		// layout using specified column & row formats 
		FormLayout layout = new FormLayout( "6dlu, default:grow, 10dlu, default:grow" );
		DefaultFormBuilder builder = new DefaultFormBuilder( layout );
		builder.setLeadingColumnOffset( 1 );
		builder.setDefaultDialogBorder();
		builder.appendSeparator( getString( "BACKGROUND_GRADIENT" ) );
		builder.nextLine();
		builder.append( (Component) mainPanel );
		builder.nextLine();
		builder.appendSeparator( getString( "BACKGROUND_IMAGES" ) );
		builder.nextLine();

		// Odd rows hold the five buttons in column 3, with 1dlu gaps on the even rows. The list
		// spans rows 1 to 9, beside all five buttons.
		FormLayout listLayout = new FormLayout( "pref, 10dlu, pref", "pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref" );
		PanelBuilder listBuilder = new PanelBuilder( listLayout );
		listBuilder.setDefaultDialogBorder();
		CellConstraints cc = new CellConstraints();
		listBuilder.add( (Component) imageScrollPane, cc.xywh( 1, 1, 1, 9 ) );
		listBuilder.add( (Component) addButton, cc.xy( 3, 1 ) );
		listBuilder.add( (Component) editButton, cc.xy( 3, 3 ) );
		listBuilder.add( (Component) removeButton, cc.xy( 3, 5 ) );
		listBuilder.add( (Component) upButton, cc.xy( 3, 7 ) );
		listBuilder.add( (Component) downButton, cc.xy( 3, 9 ) );

		builder.append( listBuilder.getPanel() );

		pageComponent = builder.getPanel();

		return pageComponent;
	}
	
	/**
	 * Enables/disables all controls of the page.
	 */
	public void setReadOnly( boolean readOnly )
	{
		plainRadio.setEnabled( !readOnly );
		directionalRadio.setEnabled( !readOnly );
		radialRadio.setEnabled( !readOnly );
		setPanelEnabled( directionalPanel, !readOnly );
		setPanelEnabled( radialPanel, !readOnly );
		imageList.setEnabled( !readOnly );
		// Only read-only mode forces the list buttons off. Leaving read-only does not turn them
		// back on; their state then follows valueChanged.
		if ( readOnly ) {
			addButton.setEnabled( !readOnly );
			editButton.setEnabled( !readOnly );
			removeButton.setEnabled( !readOnly );
			upButton.setEnabled( !readOnly );
			downButton.setEnabled( !readOnly );
		}
	}

	/** 
	 * Enable/disable the components of a card panel
	 */
	private void setPanelEnabled( CPanel panel, boolean enabled )
	{
		if ( panel == null ) return;
		Component[] children = panel.getComponents();
		for ( int i = 0; i < children.length; i++ ) {
			children[ i ].setEnabled( enabled );
		}
	}

	/**
	 * Writes the background type and the background images into the
	 * configuration object.
	 */
	private void saveConfiguration()
	{
		SMConfiguration smConfig = configuration.getSMConfiguration();
		smConfig.setBackgroundType( backgroundType );
		String backgroundImages = "";
		for ( int i = 0; i < images.size(); i++ ) {
			// Every element of images is treated as a BackgroundImageSpec. Its position and
			// stretch must be valid indices into positionNames and stretchModes.
			BackgroundImageSpec spec = (BackgroundImageSpec)images.elementAt( i );
			backgroundImages +=
				spec.getPath() + fieldSeparator + positionNames[spec.getPosition()] + fieldSeparator +
					stretchModes[spec.getStretch()] + entrySeparator;
		}
		writeBackgroundImages( smConfig, backgroundImages );
	}
	
	/**
	 * Assigns new configuration object. Reload all controls by their models&apos;
	 * content.
	 */
	public void setConfiguration( Configuration configuration )
	{
		this.configuration = configuration;
		SMConfiguration smConfig = configuration.getSMConfiguration();
		
		// retrieve current background type
		backgroundType = smConfig.getBackgroundType();
		
		// select proper background type button
		if      ( backgroundType.equals( "PLAIN" ) ) plainRadio.setSelected( true );
		else if ( isDirectionalType( backgroundType ) ) directionalRadio.setSelected( true );
		else                                            radialRadio.setSelected( true );
		// This must follow the radio selection above, because selectTypeButton chooses the card
		// and the grid button from whichever radio is selected.
		selectTypeButton();
		
		// Read in image background and make corresponding entries in the list
		String backgroundImages = readBackgroundImages( smConfig );
		images.removeAllElements();
		
		if ( backgroundImages != null && !backgroundImages.equals( "" ) ){
			// StringTokenizer skips empty tokens, so a trailing ";" or a doubled ";;" adds no
			// entry. A comma inside a path would split that path.
			StringTokenizer st = new StringTokenizer( backgroundImages, entrySeparator );
			while ( st.hasMoreTokens() ) {
				String entryToken = st.nextToken();
				StringTokenizer fieldsTk = new StringTokenizer( entryToken, fieldSeparator );
				if ( fieldsTk.hasMoreTokens() ) {
					String path = fieldsTk.nextToken();
					// Missing or unknown position and stretch names fall back to index 0.
					int position = defaultPositionIndex;
					if ( fieldsTk.hasMoreTokens() ) position = positionIndex( fieldsTk.nextToken() );
					int stretch = defaultStretchIndex;
					if ( fieldsTk.hasMoreTokens() ) stretch = stretchIndex( fieldsTk.nextToken() );
					BackgroundImageSpec spec = new BackgroundImageSpec( path, stretch, position );
					images.addElement( spec );
				}
			}
		}
		refreshImageList( images );
	}

	/**
	 * Interpret a stretch mode name to get the corresponding internal number
	 * @param name stretch mode name
	 * @return index of stretch modes array
	 */
	private int stretchIndex( String name )
	{
		for (int i = 0; i < stretchModes.length; i++ ) {
			// Matching ignores case, so "fill" and "FILL" both give 1.
			if ( stretchModes[i].compareToIgnoreCase( name ) == 0 ) return i;
		}
		return defaultStretchIndex;
	}

	/***
	 * Interpret a position name to get the corresponding internal number
	 * @param name position name
	 * @return index of positions array
	 */
	private int positionIndex( String name )
	{
		for (int i = 0; i < positionNames.length; i++ ) {
			// Matching ignores case. An unknown name gives TOP_LEFT rather than an error.
			if ( positionNames[i].compareToIgnoreCase( name ) == 0 ) return i;
		}
		return defaultPositionIndex;
	}
	
	/**
	 * Re-loads the list with the paths of the given images.
	 */
	private void refreshImageList( Vector vImages )
	{
		// The list shows only the paths. Position and stretch stay in the images vector, which
		// keeps the same indices as the list rows.
		String[] listContent = new String[vImages.size()];
		for ( int i = 0; i < listContent.length; i++ ) {
			listContent[i] = ((BackgroundImageSpec)vImages.get(i)).getPath(); 
		}
		imageList.setListData( listContent );
		imageList.addListDataListener( this );
	}

	/**
	 * Reads the background images string from the configuration.
	 */
	private String readBackgroundImages( SMConfiguration smConfig )
	{
		return smConfig.getBackgroundImages();
	}

	/**
	 * Writes the background images string into the configuration.
	 */
	private void writeBackgroundImages( SMConfiguration smConfig, String backgroundImages )
	{
		smConfig.setBackgroundImages( backgroundImages );
	}

	/*
	 *	Select toggle button based on type and current setting
	 */
	private void selectTypeButton()
	{
		if ( plainRadio.isSelected() ) {
			cardLayout.show( (Container) cardPanel, "Plain" );
		} else if ( directionalRadio.isSelected() ) {
			// The type has to be a key of directionalButtons here; for any other string the lookup
			// returns null.
			directionalButton( backgroundType ).setSelected( true );
			cardLayout.show( (Container) cardPanel, "Directional" );
		} else {
			// For the radial case the type has to be a key of radialButtons, or the lookup returns
			// null.
			radialButton( backgroundType ).setSelected( true );
			cardLayout.show( (Container) cardPanel, "Radial" );
		}
	}

	/*
	 *	Return true if this is a directional type
	 */
	private boolean isDirectionalType( String type )
	{
		// A string counts as directional only if it is one of the eight angle strings.
		return directionalButtons.get( type ) != null;
	}

	/*
	 *	Return directional button associated with specified type
	 */
	private CToggleButton directionalButton( String type )
	{
		return (CToggleButton)directionalButtons.get( type );
	}

	/*
	 *	Return radial button associated with specified type
	 */
	private CToggleButton radialButton( String type )
	{
		return (CToggleButton)radialButtons.get( type );	
	}
	
	public String getName()
	{
		return Resources.getText( getString( "BACKGROUND" ) );
	}
	
	public String getTitle()
	{
		return getString( "3D-BACKGROUND" );
	}

	public boolean validateProperties()
	{
		return true;
	}
	
	public void updateProperties()
	{
		saveConfiguration();
	}
	
	public void contentsChanged( EventObject e )
	{
	}

	public void valueChanged( EventObject e )
	{
		int index = imageList.getSelectedIndex();
		int listSize = images.size();
		// The list selection index -1 means nothing is selected. Up needs index above 0, and down
		// needs index below the last row.
		editButton.setEnabled( ( index < listSize ) && ( index >= 0 ) );
		removeButton.setEnabled( ( index < listSize ) && ( index >= 0 )  );
		upButton.setEnabled( ( index < listSize ) && ( index > 0 ) );
		downButton.setEnabled( ( index < listSize - 1 ) && ( index >= 0 ) );
	}

	/*
	 *	Sets the background type of the page; used by the button listeners
	 */
	static String setBackgroundType( BackgroundOptionsPage page, String type )
	{
		page.backgroundType = type;
		return type;
	}

	/*
	 *	Shows the options of the selected type; used by the button listeners
	 */
	static void showSelectedType( BackgroundOptionsPage page )
	{
		page.selectTypeButton();
	}

}
