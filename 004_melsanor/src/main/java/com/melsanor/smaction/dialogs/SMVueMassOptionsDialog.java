/*
 * Edits the density used for mass computation, its mass and length units, the display units and
 * the origin/center-of-gravity choice for the tensor output, in a dialog built on SMVueUnitDialog.
 * createControls makes the controls and the build*Panel methods lay them out under buildDialog.
 * syncProfile copies values between the controls and a DensityProfile in either direction. The
 * first action button, or an action from the density field, runs saveOptions: it validates the
 * density and units, builds a new profile, stores the CHANGED_ flags that differ from the current
 * configuration in result, and saves only when the profile differs. The display length unit is
 * written to the performer's profile as soon as its combo changes.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.smaction.dialogs.units.UnitSelector;
import com.melsanor.smaction.dialogs.units.UnitTable;
import com.melsanor.smaction.dialogs.units.event.UnitChangeListener;
import com.melsanor.smaction.profiles.DensityProfile;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

import javax.swing.WindowConstants;

/**
 * Implements ItemListener only so itemStateChanged can follow displayLengthCombo; the other
 * controls report through action listeners.
 */
public class SMVueMassOptionsDialog extends SMVueUnitDialog implements
        ItemListener {

    /**
     * Bit flags OR-ed together by computeChangeFlags and read through getResult_byte; for example
     * a unit change plus a density change gives 1 | 4 = 5.
     */
    public static final byte CHANGED_UNITS = 1;

    public static final byte CHANGED_CENTER = 2;

    public static final byte CHANGED_DENSITY = 4;

    /**
     * Assigned at the end of the main constructor, after createControls has already enabled or
     * disabled the controls from the parameter; buildDialog reads it to disable the first action
     * button.
     */
    boolean readOnly=false;
    private UnitSelector massUnits;
    private UnitSelector lengthUnits;
    private UnitSelector displayMassUnits;
    private UnitSelector displayLengthUnits;
    

    private CTextField densityField;
    

    private CButton firstButton;
    private CButton secondButton;
    private CButton thirdButton;

    private CRadioButton useDensityByDefault;
    
    private CRadioButton useDensityForAll;
       

    private CRadioButton outputOrigin;
   
    private CRadioButton computeCenterGravity;
   
    private CButtonGroup densityGroup;

    private CButtonGroup tensorGroup;

    private CLabel massLabel;

    private CLabel lengthLabel;

    private CLabel displayMassLabel;

    private CLabel displayLengthLabel;

    private CComboBox displayMassCombo;

    private CComboBox massCombo;

    private CComboBox displayLengthCombo;

    private CComboBox lengthCombo;

    /**
     * Flags from the last successful saveOptions; a failed validation leaves the previous value in
     * place.
     */
    private byte result = 0;

    /**
     * Set by saveOptions and checked by buttonAction, which closes the dialog only when it is
     * true.
     */
    private boolean saveValid = false;

    /**
     * Also reused by buildDensityPanel as the column count of the density field.
     */
    private static final int MAX_ROW_COUNT = 6;

    public SMVueMassOptionsDialog(VueFrame frame) {
        this(frame, UnitTable.defaultUnits);
        setResizable(true);
    }

    public SMVueMassOptionsDialog(VueFrame frame, int[][] units) {
        this(frame, UnitTable.defaultUnits, false);
        setResizable(true);
    }

    public SMVueMassOptionsDialog(VueFrame frame, boolean readOnly) {

        this(frame, UnitTable.defaultUnits, readOnly);
        setResizable(true);
    }
    /**
     * Creates new SMVueMassOptionsDialog dialog where the parent is a frame.
     *
     * @param frame         parent frame
     * @param units         unit table
     * @param readOnly      disable editing of the options
     */
    public SMVueMassOptionsDialog(VueFrame frame, int[][] units, boolean readOnly) {

    	super(frame, "OPTIONS", units);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
       
        createControls(readOnly);
        readConfiguration();
        setResizable(true);
        this.readOnly=readOnly;
       
    }

    /**
     * Creates the controls in editable form, since readOnly is passed as false.
     */
    protected void initControls() {

        createControls(false);
    }

    /**
     * Creates the controls of the dialog.
     */
    protected void createControls(boolean readOnly) {

        densityGroup = GUIFactory.createButtonGroup();
        tensorGroup =  GUIFactory.createButtonGroup();
        useDensityByDefault = GUIFactory.createRadioButton();
        useDensityByDefault.setText(Resources.getText(getResource(
                "USE_DENSITY_BY_DEFAULT")));
        useDensityByDefault.setActionCommand(Resources.getText(getResource(
                "USE_DENSITY_BY_DEFAULT")));
        // Every editable control takes its enabled state from the readOnly argument, not from the
        // readOnly field.
        useDensityByDefault.setEnabled(!readOnly);
        densityGroup.add(useDensityByDefault); 
        useDensityForAll = GUIFactory.createRadioButton();
        useDensityForAll.setText(Resources.getText(getResource(
                "USE_DENSITY_FOR_ALL")));
        useDensityForAll.setActionCommand(Resources.getText(getResource(
        "USE_DENSITY_FOR_ALL")));
        useDensityForAll.setEnabled(!readOnly);
        densityGroup.add(useDensityForAll); 
        densityField = GUIFactory.createTextField();
        densityField.setEnabled(!readOnly);
       
        massLabel = buildLabel("MASS");
        lengthLabel = buildLabel("LENGTH");
       
        // Category argument 2 supplies the mass selectors and 1 the length selectors, for both the
        // density and the display groups.
        int[] massTypes = Units.getList(UnitTable.defaultUnits, 2);
        massCombo = GUIFactory.createComboBox();
        massCombo.setEnabled(!readOnly);
        // The density unit selectors each get their own UnitChangeListener, while the display
        // selectors share getUnitBroadCaster().
        massUnits = new UnitSelector(massCombo, 2, massTypes,
                new UnitChangeListener());
        
        int[] lengthTypes = Units.getList(UnitTable.defaultUnits, 1);
        lengthCombo = GUIFactory.createComboBox();
        lengthCombo.setEnabled(!readOnly);
        lengthUnits = new UnitSelector(lengthCombo, 1, lengthTypes,
                new UnitChangeListener());
        
        displayMassLabel = buildLabel("MASS");
        displayLengthLabel = buildLabel("LENGTH");
        
        int[] displayMassTypes = Units.getList(UnitTable.defaultUnits,
                2);
        displayMassCombo = GUIFactory.createComboBox();
        displayMassCombo.setMaximumRowCount(MAX_ROW_COUNT);
        displayMassCombo.setEnabled(!readOnly);
        displayMassUnits = new UnitSelector(displayMassCombo, 2,
                displayMassTypes, 
                getUnitBroadCaster());
       
        // The display length list comes from a fixed constant list, and its selector also receives
        // the model unit.
        int[] displayLengthTypes = Constants.LENGTHUNITS_LIST;
         displayLengthCombo = GUIFactory.createComboBox();
         displayLengthCombo.setMaximumRowCount(MAX_ROW_COUNT);
         displayLengthCombo.setEnabled(!readOnly);
         displayLengthUnits = new UnitSelector(displayLengthCombo, 1,
                 displayLengthTypes,
                 getUnitBroadCaster(), getModelUnit());
        
        // Restores the last display length unit from Options/MEASUREMENTUNITS, passing 1 as the
        // default.
        int unit=getPerformer().getProfile().getInteger("Options", "MEASUREMENTUNITS",1);
		
        displayLengthUnits.setSelectedUnit(unit);
        // The listener is attached after the initial selection, so restoring the stored unit does
        // not write it back through itemStateChanged.
        displayLengthCombo.addItemListener(this);
        outputOrigin = GUIFactory.createRadioButton();
        outputOrigin.setText(Resources.getText(getResource("OUTPUT_ORIGINE")));
        outputOrigin.setActionCommand(Resources.getText(getResource("OUTPUT_ORIGINE")));
        outputOrigin.setEnabled(!readOnly);
        tensorGroup.add(outputOrigin);
        computeCenterGravity = GUIFactory.createRadioButton();
        computeCenterGravity.setText(Resources.getText(getResource(
                "CENTER_GRAVITY")));
        computeCenterGravity.setActionCommand(Resources.getText(getResource(
        "CENTER_GRAVITY")));
        computeCenterGravity.setEnabled(!readOnly);
        tensorGroup.add(computeCenterGravity);
       
    }

    @Override
    protected void buildDialog() {

        super.buildDialog();

        // The density, display units and tensor panels are stacked in a single column.
        CPanel cenP = GUIFactory.createPanel(new StackLayout(1));

        cenP.add(buildDensityPanel());
        cenP.add(buildDisplayUnitsPanel());
        cenP.add(buildTensorPanel());
        addToCenter(cenP);

        addButton(true, "HELP");

        buttonPanelAutoLayout();
        // In read-only mode the first action button, which buttonAction treats as save, is
        // disabled.
        if(readOnly)
        {
        	getActionButtons()[0].setEnabled(false);
        }
       
    }

    protected CPanel buildDensityPanel() {

        CPanel pan1 = GUIFactory.createPanel(new StackLayout(1));

        pan1.setBorder(GUIFactory.createTitledBorder(getResource("DENSITY")));

        CPanel pan2 = GUIFactory.createPanel(new StackLayout(2));

        pan2.setBorder(null);
        densityField.setColumns(MAX_ROW_COUNT);
        // The radio buttons report to this dialog's action handling; the chosen mode itself is
        // read from isSelected in syncProfile.
        useDensityByDefault.addActionListener(this);
        useDensityForAll.addActionListener(this);

        // The bottom inset of 15 pushes the density field up beside the units panel.
        CPanel pan3 = GUIFactory.createPanel(new StackLayout(1, 9, 0, 0));
        pan3.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 15, 5)));
        pan3.add(densityField);
        pan2.add(pan3);
        pan2.add(buildUnitsPanel());
        pan1.add(pan2);
        pan1.add(useDensityByDefault);
        pan1.add(useDensityForAll);
        return pan1;
    }
   
    protected CPanel buildUnitsPanel() {

        CPanel pan2 = GUIFactory.createPanel(new StackLayout(2));
       
        pan2.setBorder(GUIFactory.createTitledBorder(getResource("UNITS")));
       
        pan2.add(massLabel);
        pan2.add(lengthLabel);
        pan2.add(massCombo);
        pan2.add(lengthCombo);
        return pan2;
     }
    
    protected CPanel buildDisplayUnitsPanel() {
        CPanel pan = GUIFactory.createPanel(new StackLayout(2));
        pan.setBorder(GUIFactory.createTitledBorder(getResource("DISPLAY_UNITS")));

        pan.add(displayMassLabel);
        pan.add(displayLengthLabel);
        pan.add(displayMassCombo);
        pan.add(displayLengthCombo);
        return pan;
    }
    protected CPanel buildTensorPanel() {
        CPanel pan1 = GUIFactory.createPanel(new StackLayout(1));

        pan1.setBorder(GUIFactory.createTitledBorder(getResource("COMPUTE_TENSOR")));
        outputOrigin.addActionListener(this);
        computeCenterGravity.addActionListener(this);
        pan1.add(outputOrigin);
        pan1.add(computeCenterGravity);
        return pan1;
    }
  
     /**
     * Creates a new SMProfile object.
     * 
     * @return a new density profile
     */
    @Override
    protected SMProfile createProfile() {

        return new DensityProfile();
    }

    /**
     * Copies the values between the profile and the dialog controls.
     *
     * @param profile            configuration
     * @param read               read from dialog
     *
     * @return true if the profile was synchronized
     */
    @Override
	protected boolean syncProfile(SMProfile profile,
            boolean read) throws NumberFormatException {

        // Works only on a DensityProfile, and only after the superclass has synchronized its part;
        // otherwise it returns false without touching the controls.
        if ((profile instanceof DensityProfile) && super.syncProfile(profile, read)) {

            DensityProfile cfg = (DensityProfile) profile;

            if (read) {
                
                 try{
                  // The selected radio button goes along with the density; a parse failure is
                  // reported, but the unit and center settings below are still copied.
                  cfg.setDensity(Util.parseDouble(densityField.getText()),useDensityByDefault.isSelected());
                  }catch(ParseException e){
                      Messages.error("Error parsing density value "+densityField.getText(),e);
                  }
                 cfg.setUnit(4,lengthUnits.getSelectedUnit());
                 cfg.setUnit(5,massUnits.getSelectedUnit());
                 cfg.setCenterGravity(computeCenterGravity.isSelected());
                
            } else {
                // The field shows the absolute value, and the sign picks the radio button: -2.5
                // shows as 2.5 with useDensityForAll selected, 2.5 with useDensityByDefault.
                densityField.setText(Util.formatDouble(Math.abs(cfg.getDensity()), 12, 12));
                useDensityByDefault.setSelected(cfg.getDensity()>0);
                useDensityForAll.setSelected(cfg.getDensity()<0);
                // Unit slots 4 and 5 hold the length and mass units, the same slots the read
                // branch writes.
                lengthUnits.setSelectedUnit(cfg.getUnit(4));
                massUnits.setSelectedUnit(cfg.getUnit(5));
                outputOrigin.setSelected(!cfg.isCenterGravity());
                computeCenterGravity.setSelected(cfg.isCenterGravity());
               
            }
            

            return true;
        }

        return false;
    }

    // Not used by this dialog.
    @Override
    protected void onStepChanged(double step) {
      
    }

   
    @Override
	protected void buttonAction(int id) {

        switch (id) {

        // Saves and closes only if saveOptions accepted the input; otherwise the dialog stays open
        // behind its message.
        case 0:
             saveOptions();
             if (saveValid) {
                 close();
             }
             break;


        case 2:
             getFrame().help();

             break;

        default :
            super.buttonAction(id);

            break;

        }
    }

   
    @Override
	protected void dialogAction(ActionEvent event) {

        // An action from the density field validates and saves but does not close the dialog.
        if (event.getSource() == densityField) {
            saveOptions();
        }

    }

    /**
     * Returns the change flags computed by the last save.
     *
     * @return combination of the CHANGED_ flags
     */
    public byte getResult_byte() {

        return result;
    }

    
    private void saveOptions() {

        // Reset first, so any early return or exception leaves saveValid false.
        saveValid = false;

        try
        {
            // A density of zero or less is turned into a RuntimeException so it reaches the
            // invalid-density handler; unparsable text goes to the ParseException handler instead.
            if (Util.parseDouble(densityField.getText()) <= 0) {
                throw new RuntimeException();
            }
            // The value 65535 in either density unit selector blocks saving with the DENSITY_UNITS
            // message, and result keeps its old value.
            if(lengthUnits.getSelectedUnit()==65535 || massUnits.getSelectedUnit()==65535)
            {
                String caption = getResource("JVUE_SHORTNAME", "VueFrame");
                String text = getResource("DENSITY_UNITS");
                GUIFactory.createOptionPane().showMessageDialog(
                        SMVueMassOptionsDialog.this, text, caption,
                        2);
                return;
            }

            // Store new configuration
            SMProfile profile = buildProfileFromDialog();

            // Flags are computed against the configuration before it is replaced.
            result = computeChangeFlags((DensityProfile) getConfiguration(),
                    (DensityProfile) profile);
            System.out.println(getConfiguration()+"old config");
            System.out.println(profile+"new config");
            // Saving is skipped when the new profile equals the current one, but the input still
            // counts as valid.
            if (!getConfiguration().equals(profile)) {
            	 System.out.println("saveconfiguration");
                 saveConfiguration();
            }
            saveValid = true;
            
        }catch(ParseException e)
        {
            String caption = getResource("JVUE_SHORTNAME", "VueFrame");
            String text = getResource("ENTERNUM");
            GUIFactory.createOptionPane().showMessageDialog(
                    SMVueMassOptionsDialog.this, text, caption,
                    2);
        }catch(RuntimeException e)
        {
            // Any RuntimeException raised in the try block, not only the one for a non-positive
            // density, ends here and shows the invalid-density text.
            String caption = getResource("JVUE_SHORTNAME", "VueFrame");
            String text = getResource("INVALID_DENSITY");
            GUIFactory.createOptionPane().showMessageDialog(
                    SMVueMassOptionsDialog.this, text, caption,
                    2);
        }
    }

    /**
     * Compares the old and the new configuration.
     *
     * @param config
     * @param profile
     *
     * @return combination of the CHANGED_ flags
     */
    private byte computeChangeFlags(DensityProfile config,
            DensityProfile profile) {

        // Was there a unit change?

        int cfgLengthUnit=config.getUnit(4);
        // A length unit of 16 is replaced by the model unit, so 16 and the model's own unit
        // compare as equal.
        if(cfgLengthUnit==16)
        {
        	cfgLengthUnit=getModelUnit();
        }
        int cfgMassUnit=config.getUnit(5);
        // Each density is divided by the category 5 conversion factor for its own mass and length
        // pair before the two are compared.
        double currentDensity=config.getDensity() / Units.getConversionFactor(5,new int[]{cfgMassUnit,cfgLengthUnit});
        int profLengthUnit=profile.getUnit(4);
        if(profLengthUnit==16)
        {
        	profLengthUnit=getModelUnit();
        }
        int profMassUnit=profile.getUnit(5);
        double newDensity= profile.getDensity() / Units.getConversionFactor(5,new int[]{profMassUnit,profLengthUnit});
        // Differences of up to 1e-12 between the converted densities are ignored.
        boolean densityUpdated=Math.abs(currentDensity-newDensity)>1e-12;
        // Slot 3 or the resolved length unit sets CHANGED_UNITS; a change of the mass unit alone
        // does not.
        boolean unitUpdated = config.getUnit(3) != profile
                                  .getUnit(3)|| cfgLengthUnit!=profLengthUnit;

        boolean centerGravityChanged=config.isCenterGravity()!=profile.isCenterGravity();
        // For example, a moved center of gravity plus a new density gives 2 | 4 = 6.
        return (byte) (((unitUpdated) ? CHANGED_UNITS : 0)
                | ((centerGravityChanged) ? CHANGED_CENTER : 0)
                | ((densityUpdated) ? CHANGED_DENSITY : 0));
    }

    /**
     * Creates a titled panel with absolute bounds and adds it to a container.
     *
     * @param cont
     * @param key
     * @param x
     * @param y
     * @param w
     * @param h
     *
     * @return the new panel
     */
    private CPanel createBorderedPanel(Container cont, String key, int x,
            int y, int w, int h) {

        // The null layout means the panel's children need explicit bounds; the panel itself is
        // placed with the x, y, w, h given.
        CTitledBorder border = GUIFactory.createTitledBorder(getResource(key));
        CPanel pan = GUIFactory.createPanel(null);

        pan.setBorder(border);
        pan.setBounds(x, y, w, h);
        cont.add(pan);

        return pan;
    }

 
    public void itemStateChanged(ItemEvent event) {
        // Writes the selected display length unit to the profile on every item event from the
        // combo, separately from the OK button.
        if(event.getSource()==displayLengthCombo && displayLengthUnits!=null)
        {
        	getPerformer().getProfile().addInteger("Options", "MEASUREMENTUNITS",displayLengthUnits.getSelectedUnit());
        }
        
    }


	
}
