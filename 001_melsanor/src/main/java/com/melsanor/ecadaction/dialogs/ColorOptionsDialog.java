package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;

/**
 * Color chooser dialog which allows multiple colors to be set at a time by caller.
 */
public final class ColorOptionsDialog extends VueBasicDialog {

	public static final String[] BUTTON_NAMES= {
			"OK",			
            "CANCEL",
            "RESET"
	};
	
    private CColorChooser colorChooser = GUIFactory.createColorChooser();
    private CButtonGroup buttonGroup = GUIFactory.createButtonGroup();    
    private CRadioButton[][] radioButtons;
    private String names[][];
    private Color colors[][];
    /**
     * A deep copy made by copyColors, so edits to colors do not change what Reset restores.
     */
    private Color originalColors[][];  // saved in order to reset values
    private String groupTitles[];  // grouping title
    private int selectedGroup;
    private int selectedIndex;    	
    private int maxCount;
    
    /**
     * Display colors as a single list
     * @param parent
     * @param nodeNames
     * @param initColors
     */
	public ColorOptionsDialog(VueFrame parent, String[] nodeNames, Color[] initColors) {
		super(parent, "COLOR_OPTIONS", BUTTON_NAMES, null, true);		
		// names, colors and radioButtons are allocated here as a single group.
		this.names = new String[1][];
		this.colors = new Color[1][];
		this.radioButtons = new CRadioButton[1][];
		names[0] = nodeNames;
		this.colors[0] = initColors;
		this.radioButtons[0] = new CRadioButton[nodeNames.length];
		this.originalColors = copyColors(this.colors);
		this.groupTitles = new String[] {"COLOR_OPTIONS"};
		// initialize helper variables
		this.selectedGroup = 0;
        this.selectedIndex = 0;
        this.maxCount=0;
        setModal(true);
        center();
	}
    
	/**
	 * Display colors by groups
	 * @param parent
	 * @param titles - names of groups (could be layers)
	 * @param nodeNames - names of color types (could be LineColor, FillColor, ...)
	 * @param initColors - current colors, by groups, in specified order, to match above two
	 */
	public ColorOptionsDialog(VueFrame parent, String[] titles, String[][] nodeNames,
					Color[][] initColors) {
		super(parent, "COLOR_OPTIONS", BUTTON_NAMES, null, true);
		
		this.names = nodeNames;
		this.colors = initColors;
		this.originalColors = copyColors(initColors);
		this.groupTitles = titles;
		this.maxCount=0;
        // The row length is the longest group, so shorter groups leave null cells in radioButtons.
        for(int i=0; i< nodeNames.length; ++i)
        	if(nodeNames[i].length > maxCount) maxCount = nodeNames[i].length;
        this.radioButtons = new CRadioButton[nodeNames.length][maxCount];
        // initialize helper variables
        this.selectedGroup = 0;
        this.selectedIndex = 0;        
	    setModal(true);
	    center();
	}
	
	protected void buildDialog() {
		super.buildDialog();
		// layout panel with color chooser and color list
		colorChooser.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));		       
		// This needs at least one color in group 0, because the initial selection is group 0,
		// index 0.
		colorChooser.setColor(colors[selectedGroup][selectedIndex]);	
		addCenterComponent(colorChooser);
		CPanel panel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
		panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
		
		for(int i=0; i< names.length; ++i){
			CPanel colPanel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
			colPanel.setBorder(GUIFactory.createTitledBorder(getString(groupTitles[i])));		
			for(int j=0; j< names[i].length; ++j){
				radioButtons[i][j] = GUIFactory.createRadioButton();
				String text = Resources.getText(getString(names[i][j]));
				
				// The text is set only when a localized name exists; otherwise the button has no
				// label.
				if(getString(names[i][j]) != null) {
					radioButtons[i][j].setText(text);
					radioButtons[i][j].setActionCommand(text);
				}
				if (buttonGroup != null) {
					// All buttons go into one group, so only one color across every group is
					// selected at a time.
					buttonGroup.add (radioButtons[i][j]);
				}
	
				radioButtons[i][j].addActionListener(this);   
				colPanel.add((Component)radioButtons[i][j]);
			}
			panel.add((Component)colPanel);
		}
		radioButtons[selectedGroup][selectedIndex].setSelected(true);
		
		// The color list stands east of the chooser; the buttons are placed by buildDialog.
		addEastComponent(panel);
	
	}	
	
	protected void dialogAction(ActionEvent event){
		Object source = event.getSource();
		for(int i=0; i<radioButtons.length; ++i) {
			for(int j=0; j<radioButtons[i].length; ++j) {
				if(source == radioButtons[i][j]) {					
					// The chooser's current color is written to the old selection before
					// switching, so edits are kept as the selection moves.
					colors[selectedGroup][selectedIndex] = colorChooser.getColor();					
					selectedGroup = i;
					selectedIndex = j;
					colorChooser.setColor(colors[selectedGroup][selectedIndex]);					
				}	
			}
		}		
	}
	
	/**
	 * Handles the OK and Reset buttons
	 */
	protected void buttonAction(int i) {
	    switch(i) {	   
	    case 0:	  	    	
			// The visible color is committed before closing, so the last edit is kept on OK.
			colors[selectedGroup][selectedIndex] = colorChooser.getColor();
			setResult(true);
			close();			
	    	break;
		case 2: // Reset			
			// A fresh copy is made so that later edits cannot change originalColors.
			colors = copyColors(originalColors);
			colorChooser.setColor(colors[selectedGroup][selectedIndex]);
			break;	    		    
		default:
			super.buttonAction(i);
			break;	    	
	    }	    
	}

    public Color[] getAllColors() {
    	// Colors are flattened group by group in order. For example, groups of 2 and 3 colors give
    	// 5 entries, with group 0 first.
    	int total = 0;
    	for(int i=0; i< colors.length; ++i) {
    		total += colors[i].length;
    	}
    	Color[] theColors = new Color[total];
    	int count =0;
    	for(int i=0; i< colors.length; ++i) {
    		for(int j=0; j< colors[i].length; ++j) {
    			theColors[count++] = colors[i][j];
    		}    		
    	}
    	return theColors;
    }
       
	/* add title pane to a component accepting control box
	 */
    private CPanel addTitledPanel(Container parent, String titleKey, int x, int y, int w, int h){
        CPanel panel = GUIFactory.createPanel(null);
        panel.setBorder(GUIFactory.createTitledBorder(getString(titleKey)));
    	panel.setBounds(x, y, w, h);
    	parent.add((Component)panel);
    	return panel;
    }
	 
    /**
     * Null rows and null entries stay null; every other color is copied through its RGB value.
     */
    private Color[][] copyColors(Color colors[][]){
    	Color[][] c = null;    	
		if(colors != null) {
			c = new Color[colors.length][];
			for(int i=0; i< colors.length; ++i) {
				if(colors[i] != null) {
					c[i] = new Color[colors[i].length];
					for(int j=0; j< colors[i].length; ++j) {
						if(colors[i][j] != null) {
							c[i][j] = new Color(colors[i][j].getRGB());
						}
					}
				}
			}
		}
		return c;
    }
}
