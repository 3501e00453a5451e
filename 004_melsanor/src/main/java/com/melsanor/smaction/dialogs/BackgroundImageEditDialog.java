package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class BackgroundImageEditDialog extends VueBasicDialog{
 
	/**
	 * Constructor which takes the resources based on the resource handles
	 * @param parent the parent frame
	 * @param path the image path
	 * @param stretch the stretch mode
	 * @param position the image position
	 */
	public BackgroundImageEditDialog(VueFrame parent, String path, int stretch, int position){
		super(parent, "BACKGROUND_IMAGE");
		
		profile = parent.getProfile();
		this.path = path;
		pathField.setText(path);
		pathField.setColumns(25);
		browseButton.setText( "..." );
		// The width is fixed at 30, and the height comes from the current size, which may still be
		// 0 before layout.
		browseButton.setPreferredSize( new Dimension(30,(int)browseButton.getSize().getHeight()) );
		
		this.stretch = stretch;
		this.position = position;
	}

	public void buildDialog(){	
		super.buildDialog();
		
		//populate the stretch and position combos
		populateStretchCombo();
		// Both combos are filled here and not in the constructor, because the constructor assigns
		// stretch and position only after super has returned.
		populatePositionCombo();
		
		CLabel pathLabel = buildLabel("IMAGE_FILE");
		
		CLabel stretchLabel = buildLabel("STRETCH_TYPE");
				
		CLabel positionLabel = buildLabel("POSITION_IN_BACKGROUND");
		
		browseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ensureFileDialog();
				
				String ResourceKey = "LASTOPENPATH";
				String oldDefaultDir = profile.getString("Options", ResourceKey, "");
				fileDialog.setDirectory(oldDefaultDir);

				fileDialog.show();
				// A null file means the user cancelled, so the remembered directory and the field
				// stay as they were.
				if (fileDialog.getFile() == null)
					 return;
				
				// Only the directory is stored under LASTOPENPATH, so the next browse opens in the
				// same folder.
				profile.addString("Options", ResourceKey, fileDialog.getDirectory());
				
				// getDirectory is used with its own trailing separator, so no separator is added
				// here.
				pathField.setText(fileDialog.getDirectory() + fileDialog.getFile());
			}
		});
		
		
		CPanel mainPanel = GUIFactory.createPanel(new StackLayout(3, 4, 4, 6));	
		mainPanel.setBorder( GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));
		mainPanel.add((Component) pathLabel);
		mainPanel.add((Component) pathField);
		mainPanel.add((Component) browseButton);
		mainPanel.add((Component) stretchLabel);
		mainPanel.add((Component) stretchCombo);
		CButton xButton = GUIFactory.createButton();
		xButton.setVisible(false);
		xButton.setEnabled(false);
		// StackLayout arranges the children three per row, so this hidden filler takes the third
		// cell of the stretch row. Without it the position label would move up into that row.
		mainPanel.add((Component) xButton);//dummy to align the second row with the first
		mainPanel.add((Component) positionLabel);
		mainPanel.add((Component) positionCombo);
		
		// This must run after the fields are added, and every field is forced to 22 pixels high so
		// the text field and the combos line up in the grid.
		normalizeFieldHeights();
		
		addToCenter(mainPanel);
	}
	
	/*
	 * Normalize the heights
	 */
	private void normalizeFieldHeights()
	{
		CComponent[] fields = { pathField, stretchCombo, positionCombo };
		int normalHeight = 22;
		for (int i = 0; i < fields.length; ++i)
		{
			Dimension dim = fields[i].getPreferredSize();
			dim.height = normalHeight;
			fields[i].setPreferredSize(dim);
		}
	}
	
	/*
	 * populates the stretch combo
	 */
	private void populateStretchCombo(){
		for(int i = 0; i < stretchNames.length; i++){
			stretchCombo.addItem(getResource(stretchNames[i]));
		}
		
		// The stretch argument is used directly as a combo index, so it must lie in 0..3 in
		// stretchNames order, and an out-of-range value is passed straight to setSelectedIndex.
		stretchCombo.setSelectedIndex(stretch);
	}
	
	/*
	 * populates the position combo
	 */
	private void populatePositionCombo(){
		for(int i = 0; i < positionNames.length; i++){
			positionCombo.addItem(getResource(positionNames[i]));
		}
		
		// The position argument must lie in 0..8; positionNames runs row by row, so index 4 is the
		// centre and 8 is bottom right.
		positionCombo.setSelectedIndex(position);
	}
	
	/**
	 * Workflow when a button gets clicked on. Reacts to the clicked button id parameter.
	 * Checks to see if the path is valid
	 */
	public void buttonAction(int buttonsId){	
		// 0 is OK, 1 is Cancel and 2 is Help; any other id is ignored.
		switch (buttonsId){
			case 0:
			
				if(isValidImagePath(pathField.getText())){
					path = pathField.getText();
					setResult(true);
					close();
				}
				break;
				
			case 1:
				setResult(false);
				close();
				break;
				
			case 2:
				getFrame().help();
				break;
		}
	}
	
	/**
	 * Close the dialog
	 */
	public void close(){
		super.close();
		
	}
	
	/**
	 * Retrieve all the information filled in from the fields
	 * @return a BackgroundImageSpec containing the background pic, background stretch type
	 * 			and the position of the image on the background
	 */
	public BackgroundImageSpec getSelectedPath(){
		// The stretch and position values come from the combo indices, so stretchNames and
		// positionNames must keep their order for callers to read them correctly. The path is the
		// one stored when OK last passed validation, or else the constructor argument, not
		// whatever is currently typed.
		BackgroundImageSpec result = new BackgroundImageSpec(path, stretchCombo.getSelectedIndex(), positionCombo.getSelectedIndex());
		return result;
	}
	
	/*
	 * ensure the file dialog has been intialized
	 */
	private void ensureFileDialog()
	{
		// The dialog is created lazily on the first browse and reused afterwards, so the title
		// resource is loaded only once.
		if (fileDialog != null)
			return;
		StringBuffer exportString = Resources.loadStringBuffer			( "SELECT_BACKGROUND_IMAGE",  "VueDialog");
			String title = Resources.nextPart(exportString);
			
		fileDialog = new FileDialog(getFrame().getTopLevelParentFrame(), title, FileDialog.LOAD);
		fileDialog.setModal(true);
	}
	
	/*
	 * @param path the image path that is entered
	 * @return true if the image exists and has a supported extension, false otherwise
	 */
	private boolean isValidImagePath(String path){
		// Any failure shows an error box and returns false, so the dialog stays open for the user
		// to correct the path.
		boolean result = true;
		
		File image = new File(path);
		
		if(!image.exists()){
			result = false;
		}
		else{
			//check that a valid format is used
			String lowerCase = path.toLowerCase();
			
			// The extension check ignores case, so "X.PNG" is accepted. Existence is tested first,
			// and a missing file fails whatever its name.
			if(lowerCase.endsWith(".bmp") ||
				lowerCase.endsWith(".jpeg") ||
				lowerCase.endsWith(".jpg") ||
				lowerCase.endsWith(".png")){
			
				result = true;
			}
			else{
				result = false;
			}
		}
			
		//show message if the image path is invalid
		if(!result){

			String message = getResource("ERROR_INVALID_BACKGROUND_IMAGE");

			// Show the error message
			GUIFactory.createOptionPane()
					.showMessageDialog(
							this.getPerformersGraphicsSource(),
							message,Resources.loadFrameString("JVUE_SHORTNAME"),
							javax.swing.JOptionPane.ERROR_MESSAGE);
		}
			
		return result;
	}
	
	/**
	 * Class for holding the background image specifications
	 */
	public static class BackgroundImageSpec{
		private String path;
		private int stretch;
		private int position;
		
		public BackgroundImageSpec(String path, int stretch, int position){
			this.path = path;
			this.stretch = stretch;
			this.position = position;
		}
		
		public void setPath(String path){
			this.path = path;
		}
		
		public String getPath(){
			return path;
		}
		
		public void setStretch(int stretch){
			this.stretch = stretch;
		}
		
		public int getStretch(){
			return stretch;
		}
		
		public void setPosition(int position){
			this.position = position;
		}
		
		public int getPosition(){
			return position;
		}
	}
	
	// private field variables
	private CTextField pathField = GUIFactory.createTextField();
	private CButton browseButton = GUIFactory.createButton();
	private CComboBox stretchCombo = GUIFactory.createComboBox();
	private CComboBox positionCombo = GUIFactory.createComboBox();
	private String path;
	private int stretch;
	private int position;
	FileDialog fileDialog = null;
	Profile profile = null;
	
	private String[] stretchNames = { "3D_BACKGROUND_STRETCH_NONE", "3D_BACKGROUND_STRETCH_FILL",
						 "3D_BACKGROUND_STRETCH_UNIFORM", "3D_BACKGROUND_STRETCH_UNIFORM_TO_FILL" 		
	};
	
	private String[] positionNames = { "3D_BACKGROUND_POS_TOP_LEFT", "3D_BACKGROUND_POS_TOP", "3D_BACKGROUND_POS_TOP_RIGHT",
						"3D_BACKGROUND_POS_LEFT", "3D_BACKGROUND_POS_CENTER", "3D_BACKGROUND_POS_RIGHT",
						"3D_BACKGROUND_POS_BOTTOM_LEFT", "3D_BACKGROUND_POS_BOTTOM", "3D_BACKGROUND_POS_BOTTOM_RIGHT"
	};
}
