package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.dialogs.ColorPickerPopup;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.vueaction.dialogs.AbstractColorPage;
import com.jgoodies.forms.builder.f;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Color3DOptionsPage class is responsible for generic color setting of SM objects.
 */
public class Color3DOptionsPage extends AbstractColorPage {
    private CButton backgroundButton = null;
    private CButton selectionButton = null;
    private CButton measureButton = null;
    private CButton minDistSet1Button = null;
    private CButton minDistSet2Button = null;
    private CButton entityDefButton = null;

    private CButton sectionButton = null;
    private CButton sectionFillHatchButton = null;   // not useed yet
    private CButton sectionFillButton = null;

    private CButton vertexButton = null;
    private CButton edgeButton = null;
    private CButton faceButton = null;

    boolean readOnly = false;

    private Configuration configuration = null;
    private Component page = null;
    
    /**
     * Constructs the Color3DOptionsPage instance.
     */
    public Color3DOptionsPage(VueBasicDialog d) {
        super(d);
    }

    /**
     * Initializes the buttons of the dialog to hold the colours they currently correlate to.
     */
    protected void initColorButtons() {
        // Each button is read from the colour profile at a fixed index, and updateProperties
        // writes that same index back. Index pairs: background 0, entityDef 1, selection 2,
        // section 3, hatch 4, fill 5, measure 6, vertex 7, edge 8, face 9, minDist set 1 10, set 2
        // 11. Changing one side without the other moves a colour to a different entry.
        backgroundButton = createColorButton(colorOf(0));
        backgroundButton.setName(getResource("SMCOLORSCONFIGURATION_BACKGROUND"));
        // The tooltip is the button's name followed by the name of the icon that createColorButton
        // built for the colour.
        backgroundButton.setToolTipText(backgroundButton.getName() + " " + backgroundButton.getCIcon().getName());

        selectionButton = createColorButton(colorOf(2));
        selectionButton.setName(getResource("SMCOLORSCONFIGURATION_SELECTION"));
        selectionButton.setToolTipText(selectionButton.getName() + " " + selectionButton.getCIcon().getName());
 
        measureButton = createColorButton(colorOf(6));
        measureButton.setName(getResource("SMCOLORSCONFIGURATION_MEASURE"));
        measureButton.setToolTipText(measureButton.getName() + " " + measureButton.getCIcon().getName());

        minDistSet1Button = createColorButton(colorOf(10));
        minDistSet1Button.setName(getResource("SMCOLORSCONFIGURATION_MINDIST_SET1"));
        minDistSet1Button.setToolTipText(minDistSet1Button.getName() + " " + minDistSet1Button.getCIcon().getName());
       
        minDistSet2Button = createColorButton(colorOf(11));
        minDistSet2Button.setName(getResource("SMCOLORSCONFIGURATION_MINDIST_SET2"));
        minDistSet2Button.setToolTipText(minDistSet2Button.getName() + " " + minDistSet2Button.getCIcon().getName());
    
        entityDefButton = createColorButton(colorOf(1));
        entityDefButton.setName(getResource("SMCOLORSCONFIGURATION_ENTITYDEF"));
        entityDefButton.setToolTipText(entityDefButton.getName() + " " + entityDefButton.getCIcon().getName());
    
        sectionButton = createColorButton(colorOf(3));
        sectionButton.setName(getResource("SMCOLORSCONFIGURATION_SECTION"));
        sectionButton.setToolTipText(sectionButton.getName() + " " + sectionButton.getCIcon().getName());
    
        
        // This button is created, enabled and saved like the others, but getPage never adds it to
        // the layout, so the user cannot change it.
        sectionFillHatchButton = createColorButton(colorOf(4));  //not used yet
        sectionFillHatchButton.setName(getResource("SMCOLORSCONFIGURATION_SECTION_FILL_HATCH"));
        sectionFillHatchButton.setToolTipText(sectionFillHatchButton.getName() + " " + sectionFillHatchButton.getCIcon().getName());

       
        sectionFillButton = createColorButton(colorOf(5));
        sectionFillButton.setName(getResource("SMCOLORSCONFIGURATION_SECTION_FILL"));
        sectionFillButton.setToolTipText(sectionFillButton.getName() + " " + sectionFillButton.getCIcon().getName());
   
        vertexButton = createColorButton(colorOf(7));
        vertexButton.setName(getResource("SMCOLORSCONFIGURATION_VERTEX"));
        vertexButton.setToolTipText(vertexButton.getName() + " " + vertexButton.getCIcon().getName());
 
        edgeButton = createColorButton(colorOf(8));
        edgeButton.setName(getResource("SMCOLORSCONFIGURATION_EDGE"));
        edgeButton.setToolTipText(edgeButton.getName() + " " + edgeButton.getCIcon().getName());
 
        faceButton = createColorButton(colorOf(9));
        faceButton.setName(getResource("SMCOLORSCONFIGURATION_FACE"));
        faceButton.setToolTipText(faceButton.getName() + " " + faceButton.getCIcon().getName());

        // Buttons are recreated on every call, so the stored readOnly flag is applied here;
        // setReadOnly only reaches buttons that already exist.
        boolean enabled = !readOnly;

        backgroundButton.setEnabled(enabled);
        selectionButton.setEnabled(enabled);
        measureButton.setEnabled(enabled);
        minDistSet1Button.setEnabled(enabled);
        minDistSet2Button.setEnabled(enabled);
        entityDefButton.setEnabled(enabled);
        sectionButton.setEnabled(enabled);
        sectionFillHatchButton.setEnabled(enabled);
        sectionFillButton.setEnabled(enabled);
        vertexButton.setEnabled(enabled);
         faceButton.setEnabled(enabled);
        edgeButton.setEnabled(enabled);
    }

    /**
     * Returns the Color stored in the colour profile for the given entry.
     * @return the Color stored in the colour profile for the given entry.
     * @param id the colour profile entry.
     */
    private java.awt.Color colorOf(int id) {
        // retrieve color profile (with user's color settings) from the Configuration
        int color = configuration.getSMConfiguration().getColorProfile().getColor(id);
        
        // The single-int Color constructor reads only the low 24 bits as RGB and forces full
        // opacity. A stored value of -1 therefore becomes opaque white, not "no colour".
        java.awt.Color rc = new java.awt.Color(color);
        return rc;
    }

    /**
     * Returns the component of this panel.
     */
    @Override
    public Component getPage() {
        // The page is built once and cached, so later calls return the same component and do not
        // reread the colour profile.
        if (page != null) {
            return page;
        }
       
        // create contents, if create, the contents will have data in it.
        initColorButtons();

        String SPACE = "10dlu";

        // Columns are margin, label, gap, button, gap, label, gap, button, and a growing filler.
        // Odd rows hold entries and even rows are spacers, so the option cells sit at rows 3, 5,
        // 7, 11, 15 and 17, with separators at 9 and 13.
        FormLayout layout = new FormLayout("6dlu, pref, " +
                        SPACE + ", pref, " +
                        SPACE + ", pref, " +
                        SPACE + ", pref, " +
                        "default:grow",
               "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 10dlu, " +    // row 1 ~ 8, entries of options
                                "pref, 5dlu, pref, 10dlu, " +
                                "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu"
       );
     

        f builder = new f(layout);
        builder.C();
        builder.l(getResource("COMMON"));
  
        CellConstraints cc = new CellConstraints();

        builder.d(getResource("BACKGROUND_NOACCKEY"), cc.a(2, 3));             // row 1
        builder.a((java.awt.Component) backgroundButton, cc.a(4, 3));               // row 1
     
        builder.d(getResource("SELECTION"), cc.a(2, 5));                       // row 2
        builder.a((java.awt.Component) selectionButton, cc.a(4, 5));                // row 2
    
        builder.d(getResource("ENTITY_DEF"), cc.a(2, 7));                       // row 3
        builder.a((java.awt.Component) entityDefButton, cc.a(4, 7));                // row 3
        
        builder.d(getResource("MEASURE"), cc.a(6, 3));                       // row 1
        builder.a((java.awt.Component) measureButton, cc.a(8, 3));                   // row 1
       
        builder.d(getResource("MINDIST_SET1"), cc.a(6, 5));                       // row 2
        builder.a((java.awt.Component) minDistSet1Button, cc.a(8, 5));               // row 2
        
        builder.d(getResource("MINDIST_SET2"), cc.a(6, 7));                       // row 3
        builder.a((java.awt.Component) minDistSet2Button, cc.a(8, 7));               // row 3
        
        // The separator starts at column 1 and spans all 9 columns of row 9.
        builder.f(getResource("SECTION_HIGHLIGHT"), cc.a(1, 9,9));      
               
        builder.d(getResource("EDGES"), cc.a(2, 11));                       // row 5
        builder.a((java.awt.Component) sectionButton, cc.a(4, 11));                  // row 5
  
        builder.d(getResource("FILL"), cc.a(6, 11));                //Fill color for section            // row 5
        builder.a((java.awt.Component) sectionFillButton, cc.a(8, 11));                  // row 5
        
        
        builder.f(getResource("GEOMETRY_HIGHLIGHT"), cc.a(1,13,9));
 
        builder.d(getResource("VERTEX"), cc.a(2,15));
        builder.a((java.awt.Component) vertexButton, cc.a(4,15));  

        builder.d(getResource("EDGE"), cc.a(6,15));
        builder.a((java.awt.Component) edgeButton, cc.a(8,15));  

        builder.d(getResource("FACE"), cc.a(2,17));
        builder.a((java.awt.Component) faceButton, cc.a(4,17));
        // page is assigned before returning, so the next getPage call takes the early return.
        page = builder.B();
        return page;
    }


    /**
     * Sets the option pane to readonly or editable.
     *
     * @param readOnly a boolean flag to indicate readOnly status
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;

        // The buttons exist only after getPage has run. Before that, only the flag is stored and
        // initColorButtons applies it later.
        if (backgroundButton != null) {
            boolean enable = !readOnly;

            backgroundButton.setEnabled(enable);
            selectionButton.setEnabled(enable);
            measureButton.setEnabled(enable);
            minDistSet1Button.setEnabled(enable);
            minDistSet2Button.setEnabled(enable);
            entityDefButton.setEnabled(enable);
            sectionButton.setEnabled(enable);
            sectionFillHatchButton.setEnabled(enable);
            sectionFillButton.setEnabled(enable);
            vertexButton.setEnabled(enable);
            sectionButton.setEnabled(enable);
            faceButton.setEnabled(enable);
            edgeButton.setEnabled(enable);
            
        }
    }

    /**
     * Set Configuration to the page.
     *
     * @param configuration the configuration of the page
     */
    @Override
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Stores changes made to data in the dialog.
     * 
     */
    @Override
    public void updateProperties() {
           
         // set to color profile
        SMColorsConfiguration smConfig = configuration.getSMConfiguration().getColorProfile();
               

        // set background color
        Color color = getButtonColor(backgroundButton);

        if (color != null) {
            smConfig.setColor(0, color.getRGB());
        }
        
        // set selection color
        color = getButtonColor(selectionButton);

        if (color != null) {
            smConfig.setColor(2, color.getRGB());
        }
       
       
        // set measure color
        color = getButtonColor(measureButton);

        if (color != null) {
            smConfig.setColor(6, color.getRGB());
        }
        
        // set minDistSet1 color
        color = getButtonColor(minDistSet1Button);

        if (color != null) {
            smConfig.setColor(10, color.getRGB());
        }
        
        // set minDistSet2 color
        color = getButtonColor(minDistSet2Button);

        if (color != null) {
            smConfig.setColor(11, color.getRGB());
        }

        // set entityDef color
        color = getButtonColor(entityDefButton);

        if (color != null) {
            smConfig.setColor(1, color.getRGB());
        }
        
        // set section color
        color = getButtonColor(sectionButton);

        if (color != null) {
            smConfig.setColor(3, color.getRGB());
        }
        
        // set section fill hatch color  //not used yet
        color = getButtonColor(sectionFillHatchButton);

        if (color != null) {
            smConfig.setColor(4, color.getRGB());
        }
        
        // set section fill color
        color = getButtonColor(sectionFillButton);
        // Section fill is the one entry where null is a real choice, made through the header
        // button in actionPerformed. It is stored as -1 instead of being skipped, so the choice
        // persists.
        smConfig.setColor(5, color == null? -1 : color.getRGB());
                
        // set vertex color
        color = getButtonColor(vertexButton);
        if (color != null) {
            smConfig.setColor(7, color.getRGB());
        }

        // set edge color
        color = getButtonColor(edgeButton);
        if (color != null) {
            smConfig.setColor(8, color.getRGB());
        }

        // set face color
        color = getButtonColor(faceButton);
        if (color != null) {
            smConfig.setColor(9, color.getRGB());
        }
          
    }
    
    /**
     * Returns the name of the dialog for use in the navigation tree.
     * @return the name of the dialog for use in the navigation tree.
     */
    @Override
    public String getName() {
        return getResource("COLORS");
    }
    
    /**
     * Returns the title of the dialog for use in the dialogs title bar.
     * @return the title of the dialog for use in the dialogs title bar.
     */
    @Override
    public String getTitle() {
        return getResource("3D-COLORS");
    }
    
    /**
     * Called when a user clicks a colour button; shows a colour popup below it.
     * @param ev - the ActionEvent describing the click.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        // The popup is opened at the source's height, just below the button that was clicked.
        final Component source = (Component) ev.getSource();
       
        Rectangle rt = source.getBounds();
        final ColorPickerPopup popup = new ColorPickerPopup(getDialog(), source);
               
        // Only the section fill button offers an extra header entry that picks null (the entity
        // colour) instead of an RGB value.
        if (source == sectionFillButton) {
            CButton header = GUIFactory.createButton(getResource("ENTITY_COLOR"));
            header.setIcon(IconCache.loadIcon(getResource("ENTITY_COLOR_ICON")));
            
            header.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ev) {
                    popup.hidePopup();
                    // Passing null here is what makes updateProperties store -1 for section fill
                    // and what makes createColorIcon show the entity-colour icon.
                    onColorChosen(source, null);
                }
            });
            
            popup.setHeaderButton(header);
        }
        
        popup.setListener(this);
        popup.showPopup(0, rt.height);
    }
    
    /**
     * Returns the icon to represent the colour provided.
     * @return a CIcon representing the object passed in.
     * @param color the colour to produce an icon for.
     */
    @Override
    protected CIcon createColorIcon(Color color) {
      // A null colour means "use entity colour", so it gets that icon instead of a swatch.
      if(color == null) {
    	  return IconCache.loadIcon(getResource("ENTITY_COLOR_ICON"));
      } else {
    	  return super.createColorIcon(color);
    	  
      }
    }
}
