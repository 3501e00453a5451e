package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Pen;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.text.ParseException;
import java.util.EventObject;

/**
 * Lets the user map each of the 256 "from" colour indexes to a pen colour, thickness and speed,
 * editing the caller's Pen array in place.
 */
public class PenAssignmentsDialog extends VueBasicDialog implements CListSelectionListener {
    private static final int MAX_PENS = 8;
    
    /** The array of pens. */
    private Pen[] pens;

    /** The PEN list. */
    private CList penList;
    
    /** The PEN color list. */
    private CList penColorList;
    
    /** The PEN thickness field. */
    private CTextField thicknessField;
    
    /** The PEN speed field. */
    private CTextField speedField;

    /** The index of the selected PEN. */
    private int selectedPenIndex = 0;

    /** Constructor. */
    public PenAssignmentsDialog(VueFrame frame) {
        // The base constructor runs before the fields are assigned, so initDialog is called here,
        // after construction, to build the components.
        super(frame, "PEN_ASSIGNMENTS");
        construct();
    } //end constructor

    /** Create some necessarry components. */
    protected void buildDialog() {
        super.buildDialog();
        CPanel customInspector = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
        customInspector.add((Component) buildFromPanel());
        customInspector.add((Component) buildToPanel());
        addCenterComponent(customInspector);
    }

    /** Creates and returns the "From" panel. */
    private CPanel buildFromPanel() {
        CPanel panel = GUIFactory.createPanel(new StackLayout());
        panel.setBorder(GUIFactory.createTitledBorder(" " + getBundleString("PEN_FROM") + " "));
        CLabel penLabel = createLabel("COLOR_INDEX");
        penList = GUIFactory.createList();
        // Both lists offer indexes 0 to 255. The selected list position is used directly as the
        // index value.
        String[] penNumbers = new String[256];
        for (int i = 0; i < 256; i++) {
            penNumbers[i] = "" + i;
        }
        penList.setListData(penNumbers);
        // Starts on entry 0 to match the initial selectedPenIndex, so the first selection change
        // is measured against pen 0.
        penList.setSelectedIndex(0);
        penList.addListSelectionListener(this);

        // scroll pane for pen list
        CScrollPane penListScrollPane = GUIFactory.createScrollPane();
        Dimension scrollPaneSize = new Dimension(64, 140);
        penListScrollPane.setPreferredSize(scrollPaneSize);
        penListScrollPane.setViewportView((Component) penList);

        panel.add((Component) penLabel);
        panel.add((Component) penListScrollPane);
        return panel;
    } //end buildFromPanel

    /** Creates and returns the "To" panel. */
    private CPanel buildToPanel() {
        CPanel panel = GUIFactory.createPanel(new StackLayout(2, 0, 5, 5));
        panel.setBorder(GUIFactory.createTitledBorder(" " + getBundleString("PEN_TO") + " "));

        // pen color panel
        CLabel penColorLabel = createLabel("PEN");
        // pen thickness panel
        CLabel penThicknessLabel = createLabel("PEN_THICKNESS");
        thicknessField = GUIFactory.createTextField();
        thicknessField.addActionListener(this);
        thicknessField.setColumns(8);
        // pen speed panel
        CLabel penSpeedLabel = createLabel("PEN_SPEED");
        speedField = GUIFactory.createTextField();
        speedField.addActionListener(this);
        speedField.setColumns(8);

        penColorList = GUIFactory.createList();
        String[] penColorNumbers = new String[256];
        for (int i = 0; i < 256; i++) {
            penColorNumbers[i] = "" + i;
        }
        penColorList.setListData(penColorNumbers);

        // scroll pane for pen color list
        CScrollPane penColorListScrollPane = GUIFactory.createScrollPane();
        Dimension scrollPaneSize = new Dimension(64, 140);
        penColorListScrollPane.setPreferredSize(scrollPaneSize);
        penColorListScrollPane.setViewportView((Component) penColorList);

        // layout
        CPanel panel1 = GUIFactory.createPanel(new StackLayout());
        CPanel panel2 = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
        panel1.setBorder(null);
        panel2.setBorder(null);
        panel1.add((Component) penColorLabel);
        panel1.add((Component) penColorListScrollPane);
        panel2.add((Component) penThicknessLabel);
        panel2.add((Component) thicknessField);
        panel2.add((Component) penSpeedLabel);
        panel2.add((Component) speedField);
        panel.add((Component) panel1);
        panel.add((Component) panel2);
        
        return panel;
    } //end buildToPanel

    /** Handles button click action. */
    protected void buttonAction(int action) {
        // Case 0 has no break on purpose. It saves the pen and then lets the base class handle the
        // button. If saving throws NumberFormatException, the base handler is skipped and the
        // dialog stays open.
        switch (action) {
            case 0:
                saveSelectedPen();
            default: {
                super.buttonAction(action);
            } //end default
        } //end switch
    } //end buttonAction

    /** Handles the change in list selection. */
    public void valueChanged(EventObject eo) {
        // Writes the old pen back before switching. If the fields hold bad input, saving throws,
        // selectedPenIndex keeps the old pen, and the typed text stays in the fields.
        int selectedIndex = penList.getSelectedIndex();
        if ((selectedIndex >= 0) && (selectedIndex != selectedPenIndex)) {
            try {
                saveSelectedPen();
                selectedPenIndex = selectedIndex;
                showSelectedPen();
            } catch (NumberFormatException e) {
                // invalid input, do nothing
            } //end try-catch
        } //endif index valid
    } //end valueChanged

    /** Sets the array of pens. */
    public void setPens(Pen[] pens) {
        // The array is kept by reference, so the saves edit the caller's Pen objects. A null array
        // turns show and save into no-ops.
        this.pens = pens;
        showSelectedPen();
    } //end setPens

    /** Shows the current selected pen settings. */
    private void showSelectedPen() {
        if (pens == null) {
            // no pens to show
            return;
        } //endif no pens

        // Needs pens to have an entry at selectedPenIndex, which can be any value from 0 to 255.
        Pen pen = pens[selectedPenIndex];
        // select color
        penColorList.setSelectedIndex(pen.getColor());
        // show thickness
        thicknessField.setText("" + pen.getThickness());
        // show speed
        speedField.setText("" + pen.getSpeed());
    } //end showSelectedPen

    /** Saves the selected pen settings. */
    private void saveSelectedPen() {
        if (pens == null) {
            // no pens to save
            return;
        } //endif no pens

        Pen pen = pens[selectedPenIndex];
        // save pen
        int colorIndex = penColorList.getSelectedIndex();
        // Both fields are parsed before anything is written, so a parse failure leaves the pen
        // completely unchanged.
        double thickness = 0;
        try {
            thickness = Util.parseDouble(thicknessField.getText());
        } catch (ParseException e) {
            // show enter num message box, then fail with NumberFormatException
            Resources.setBundleName("VueDialog");
            String message = getBundleString("ENTERNUM");
            Resources.setBundleName("");
            showMessage(message);
            // The ParseException becomes a NumberFormatException so callers catch a single
            // exception type for either field.
            throw new NumberFormatException ("Error parsing " + e);
        } //end catch
        int speed = 0;
        try {
            speed = Integer.parseInt(speedField.getText());
        } catch (NumberFormatException e) {
            // show enter pos int message box, then rethrow
            Resources.setBundleName("VueDialog");
            String message = getBundleString("ENTERPOSINT");
            Resources.setBundleName("");
            showMessage(message);
            throw e;
        } //end catch
        // Reached only when both values parsed. Speed is not checked for sign here.
        pen.setColor(colorIndex);
        pen.setThickness(thickness);
        pen.setSpeed(speed);
    } //end saveSelectedPen
} //end class file
