/*
 * Lets the user pick a physical layer name from the PCB side of the active comparison view. On the
 * first button it switches the PCB's layers so that only layers whose entities carry that name are
 * on and printable. The constructor registers the dialog as a model listener, and close removes
 * it. buildDialog lays out the fields and then calls initBeans, which gives the two compared beans
 * their PCB and artwork roles and fills the file name fields and the combo box. The layer entities
 * collected there stay in matchingEntities and are filtered again by buttonAction, so the list
 * reflects the last enumeration.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.CompareInternalFrame;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

/**
 * Listens to model events so the layer list can be rebuilt if the first enumeration of the PCB
 * entities did not succeed.
 */
public class ArtworkComparisonDialog extends VueBasicDialog implements VueModelListener {

    /**
     * Attribute key read from each layer entity, both when listing names for the combo box and
     * when filtering on the first button.
     */
    private static String LAYER_ATTRIBUTE_NAME = "Physical Layer";

    private CTextField artworkField, pcbField;

    private CComboBox layerCombo;

    private VueBean artworkBean, pcbBean;

    /**
     * LAYER entities gathered from the PCB bean by the latest populateLayerList call, kept so
     * buttonAction can filter them without enumerating again.
     */
    private Vector matchingEntities;

    /**
     * Return value of enumEntities; while it is false, every ONENTITYCHANGED event repopulates the
     * combo box.
     */
    private boolean entitiesEnumerated;

    public ArtworkComparisonDialog(VueFrame frame) {
        super(frame, "ECAD_PCBARTWORKCOMPARISON", null, true);
        // Registration with the frame's broadcaster is what routes entity changes to onModelEvent;
        // close undoes it.
        getFrame().getVueBroadcaster().addModelListener(this);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Constructs the user interface components of the dialog.
     */
    protected void buildDialog() {
        super.buildDialog();

        /* Create the text labels and fields. */
        final CLabel artworkLabel = GUIFactory.createLabel(getBundleString("ECAD_ARTWORKFILE"));
        artworkField = GUIFactory.createTextField();
        // Both file fields and the combo box get a preferred width of 300, so the second grid
        // column lines up.
        artworkField.setPreferredSize(new Dimension(300, 25));
        final CLabel pcbLabel = GUIFactory.createLabel(getBundleString("ECAD_PCBFILE"));
        pcbField = GUIFactory.createTextField();
        pcbField.setPreferredSize(new Dimension(300, 25));

        /* Create a text area for layer selection instructions. */
        final CTextArea layerText = GUIFactory.createTextArea();
        layerText.setText(getBundleString("ECAD_SELECTPHYSICALLAYER"));
        layerText.setEditable(false);
        layerText.setPreferredSize(new Dimension(100, 60));
        // The read-only text area takes the panel's background and, if it has one, the label font,
        // so it reads like a label.
        layerText.setBackground(getCenterPanel().getBackground());
        layerText.setLineWrap(true);
        layerText.setWrapStyleWord(true);
        Font artworkLabelFont = artworkLabel.getFont();
        if (artworkLabelFont != null)
            layerText.setFont(artworkLabelFont);

        /* Create the layer selection combo box. */
        layerCombo = GUIFactory.createComboBox();
        layerCombo.setPreferredSize(new Dimension(300,24));

        CPanel centerPanel = GUIFactory.createPanel(new GridBagLayout());
        centerPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
        GridBagConstraints constraints = new GridBagConstraints();
        // Grid layout: column 0 holds the labels and the instruction text, column 1 the fields and
        // the combo box, on rows 0 to 2.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.right = 5;
        constraints.insets.top = 5;
        constraints.insets.right = 5;
        constraints.insets.left = 5;
        centerPanel.add((Component) artworkLabel, constraints);
        constraints.gridx = 1;
        centerPanel.add((Component) artworkField, constraints);
        constraints.gridx = 0;
        constraints.gridy = 1;
        centerPanel.add((Component) pcbLabel, constraints);
        constraints.gridx = 1;
        centerPanel.add((Component) pcbField, constraints);
        constraints.gridx = 0;
        constraints.gridy = 2;
        centerPanel.add((Component) layerText, constraints);
        constraints.gridx = 1;
        // Only the combo box gets weightx and horizontal fill, set after the other components were
        // added, so it alone stretches with the dialog; NORTH keeps it at the top of the taller
        // text-area row.
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTH;
        centerPanel.add((Component) layerCombo, constraints);
        addCenterComponent(centerPanel);
        // Must run after the fields and the combo box exist, because showFileNames and
        // populateLayerList write into them.
        initBeans();
    }

    /**
     * Determines which of the compared beans holds the PCB and which the artwork.
     */
    private void initBeans() {
        /* Set up the data structures. */
        CompareInternalFrame frame = (CompareInternalFrame) getFrame().getActiveView();
        // The cast means the active view must be a CompareInternalFrame; any other view type
        // throws ClassCastException here.
        VueBean bean1 = frame.getFirstVueBean();
        VueBean bean2 = frame.getSecondVueBean();

        /* Sort out which bean is the PCB and which is the artwork (0x100000 is the PCB file hint). */
        if ((bean1.getFileInfo().getHints() & 0x100000) != 0) {
            // Only the first bean's hints are tested; if the bit is absent, the second bean
            // becomes the PCB without its own hints being checked.
            pcbBean = bean1;
            artworkBean = bean2;
        } else {
            pcbBean = bean2;
            artworkBean = bean1;
        }

        showFileNames();
        populateLayerList();
    }

    /**
     * Shows the artwork and PCB file names in the corresponding text fields.
     */
    private void showFileNames() {
        artworkField.setText(artworkBean.getFileInfo().getFileName());
        // The file names are display-only.
        artworkField.setEditable(false);
        pcbField.setText(pcbBean.getFileInfo().getFileName());
        pcbField.setEditable(false);
    }

    /**
     * Fills the combo box with the distinct physical layer names of the PCB's layer entities.
     */
    private void populateLayerList() {
        // Clearing first keeps repeated calls from onModelEvent from appending duplicate items.
        layerCombo.removeAllItems();
        SingleTypeEntityCollector layerCollector = new SingleTypeEntityCollector(this);
        layerCollector.setType("LAYER");
        // The collector keeps only LAYER entities, which getEntities hands back after the
        // enumeration.
        entitiesEnumerated = pcbBean.getController().get2DController().enumEntities(layerCollector);
        matchingEntities = layerCollector.getEntities();
        final Vector layerNames = new Vector();
        if (matchingEntities != null && matchingEntities.size() > 0) {
            for (int i=0; i<matchingEntities.size(); i++) {
                String layerName = (String) ((Vue2DEntity) matchingEntities.elementAt(i)).getAttribute(LAYER_ATTRIBUTE_NAME);
                // Entities whose layer name is missing or only whitespace are not offered.
                if (layerName == null || layerName.trim().equals(""))
                    continue;
                // Linear duplicate check that keeps first-seen order. For example, entity names
                // Top, Bottom, Top give the combo items Top, Bottom.
                boolean alreadyInList = false;
                for (int j=0; j<layerNames.size(); j++)
                    if (((String) layerNames.elementAt(j)).equals(layerName)) {
                        alreadyInList = true;
                        break;
                    }
                if (!alreadyInList)
                    layerNames.addElement(layerName);
            }
        }
        for (int i=0; i<layerNames.size(); i++)
            layerCombo.addItem(layerNames.elementAt(i));
    }

    public void onModelEvent(VueModelEvent e) {
        // Only entity-change events count, and only until an enumeration has succeeded; after
        // that, later changes do not refresh the list.
        if (e.getType() == VueModelEvent.ONENTITYCHANGED)
            if(!entitiesEnumerated)
                populateLayerList();
        return;
    }

    /**
     * Processes input from buttons at the bottom of the dialog.
     */
    protected void buttonAction(int index) {
        switch (index) {
            case 0:
                // With no selection or a blank one, the layers stay unchanged and control goes
                // straight to super.buttonAction.
                String selected = (String) layerCombo.getCSelectedItem();
                if (selected == null || selected.trim().equals(""))
                    break;
                Vector filtered = new Vector();
                // selected.equals tolerates entities that have no layer attribute; they simply do
                // not match.
                for (int i=0; i<matchingEntities.size(); i++) {
                    Vue2DEntity entity = (Vue2DEntity) matchingEntities.elementAt(i);
                    String layerName = (String) entity.getAttribute(LAYER_ATTRIBUTE_NAME);
                    if (selected.equals(layerName))
                        filtered.addElement(entity);
                }
                // Entity names are compared with PAN_LAYER names below. For example, if entities
                // L1 and L3 carry the chosen name Top, L1 and L3 get state 1 and are printable,
                // and every other layer gets state 0 and is not printable.
                Vector matchingLayers = new Vector();
                for (int i=0; i<filtered.size(); i++)
                    matchingLayers.addElement(((Vue2DEntity) filtered.elementAt(i)).getName());
                if (matchingLayers.size() > 0) {
                    /* We have some layers that match the chosen global layer name.  Turn them on. */
                    PAN_LAYER[] layers = pcbBean.getLayersState();
                    for (int i=0; i<layers.length; i++) {
                        boolean isMatch = matchingLayers.contains(layers[i].getName());
                        layers[i].setState(isMatch ? 1 : 0);
                        layers[i].setPrintable(isMatch);
                    }
                    // The new states are handed to the bean's root job group as a SetLayersJob2
                    // instead of being written to the bean here.
                    pcbBean.getRootJobGroup().add(new SetLayersJob2(this, "Set Layers", pcbBean, layers));
                }

            // Case 0 has no break and falls into default, so every index ends at
            // super.buttonAction.
            default:
                // do nothing: ignore unrecognized button.
                break;
        }
        super.buttonAction(index);
    }

    public void close(){
	// The frame may already be gone, so listener removal is guarded before the base close runs.
	VueFrame frame = getFrame();
	if(frame != null)
	    frame.getVueBroadcaster().removeModelListener(this);
	super.close();
    }
}
