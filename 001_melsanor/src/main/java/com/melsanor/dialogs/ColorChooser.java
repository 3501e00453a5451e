package com.melsanor.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPopup;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Popup that lets the user pick a color from a palette.
 */
public class ColorChooser
   implements KeyListener, FocusListener, ComponentListener
{
   /** Component being affected by color change. */
   private Component component;

   /** Applies the color to another object. */
   private ComponentColorSetter applier;

   /** Palette of colors. */
   private Color[] palette = null;

   /** Popup window. */
   private CPopup popup = null;

   /** Associated VueFrame. */
   private VueFrame frame = null;

   /** Current selected color. */
   private Color selectedColor = null;

   /** Initially selected color. */
   private Color initialColor = null;

   /** Listener to handle mouse click and hide popup. */
   private MouseListener clickListener;

   /**
    * Constructor.
    * 
    * @param frame associated VueFrame
    * @param component component affected by color change
    */
   public ColorChooser(VueFrame frame, Component component)
   {
      super();

      clickListener = new PopupDismissListener(this);
      this.frame = frame;
      this.component = component;
   }

   /**
    * Sets an object to apply the selected color.
    * 
    * @param applier applier callback
    */
   public void setColorApplier(ComponentColorSetter applier)
   {
      this.applier = applier;
   }

   /**
    * Set palette of colors available.
    * 
    * @param palette list of colors
    */
   public void setPalette(Color[] palette)
   {
      this.palette = palette;
   }

   /**
    * Returns a palette of colors.
    * 
    * @return default palette of colors
    */
   public Color[] defaultPalette()
   {
      // A new array on each call, so callers may change it without affecting later calls.
      return new Color[] {Color.white, Color.yellow, Color.red, Color.pink,
         Color.orange, Color.magenta, Color.green, new Color(0, 128, 0),
         Color.gray, Color.darkGray, Color.cyan, Color.blue, Color.black,
         new Color(0, 0, 128), new Color(128, 0, 0), new Color(128, 128, 0),
         new Color(123, 104, 238), new Color(128, 0, 128),
         new Color(0, 128, 128), new Color(192, 192, 192)};
   }

   /**
    * Returns current palette of colors.
    * 
    * @return current palette of colors
    */
   public Color[] getPalette()
   {
      return this.palette;
   }

   /**
    * Returns currently selected color. This value is null when no color is
    * selected.
    * 
    * @return the current selected color
    */
   public Color getSelectedColor()
   {
      return selectedColor;
   }

   /**
    * Shows the chooser at an offset relative to the component's location on
    * screen.
    * 
    * @param offsetX x offset
    * @param offsetY y offset
    */
   public void showAt(int offsetX, int offsetY)
   {
      // display the chooser only if it is not displayed
      if(popup == null)
      {
         // getLocationOnScreen needs the component to be showing on screen.
         Point location = component.getLocationOnScreen();
         popup = GUIFactory.createPopup(component, buildPanel(), (location.x
            + offsetX), (location.y + offsetY));

         // setup listeners to hide popup
         component.addKeyListener(this);
         component.addFocusListener(this);

         // Listeners are added to each ancestor up to the top or the first PageTreeDialog, but not
         // to the component itself; hide walks the same path to remove them.
         Component parent = component;
         while((parent.getParent() != null)
            && !(parent instanceof PageTreeDialog))
         {
            parent = parent.getParent();
            parent.addMouseListener(clickListener);
         }
         // Moving, resizing, showing or hiding that top container hides the popup, since its
         // position would be stale.
         parent.addComponentListener(this);
         popup.show();
      }
   }

   /**
    * Hides the color chooser popup.
    */
   public void hide()
   {
      if(popup != null)
      {
         // remove listener that was added to hide the popup
         component.removeKeyListener(this);
         component.removeFocusListener(this);

         // This must follow the same path as showAt, or listeners stay attached after the popup is
         // gone.
         Component parent = component;
         while((parent.getParent() != null)
            && !(parent instanceof PageTreeDialog))
         {
            parent = parent.getParent();
            parent.removeMouseListener(clickListener);
         }
         parent.removeComponentListener(this);
         popup.hide();
         // Setting popup to null lets showAt build a new one and makes a repeated hide do nothing.
         popup = null;
      }
   }

   /**
    * Returns a component representing the panel displaying pre-defined colors.
    * 
    * @return a container with all colors
    */
   private Component buildPanel()
   {

      Color darkShadow = GUIFactory.getButtonDarkShadowColor();
      Color highlight = GUIFactory.getButtonHighlightColor();
      Color borderColor = GUIFactory.createPanel().getBackground().darker();
      FormLayout layout = new FormLayout(
         "1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu",
         "1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref");
      com.jgoodies.forms.builder.PanelBuilder builder = new com.jgoodies.forms.builder.PanelBuilder(
         layout);
      builder.setBorder((Border) GUIFactory.createBevelBorder(BevelBorder.RAISED,
         highlight, darkShadow));

      // A null palette means the default palette is used.
      Color[] colors = palette;
      if(palette == null)
      {
         colors = defaultPalette();
      }

      // add all pre defined colors, five per row
      CellConstraints cst = new CellConstraints();
      // Five swatches per row in every other cell: swatch 7 goes to column 2*(7%5)+2 = 6, row
      // 2*(7/5)+2 = 4.
      for(int i = 0; i < colors.length; i++)
      {
         CLabel label = createSwatch(colors[i], borderColor);
         label.addMouseListener(new ColorLabelListener(this, label));
         builder.add((Component) label, cst.xy(2 * (i % 5) + 2, 2 * (i / 5) + 2));
      }
      // The separator sits at row 10, so palettes of more than 20 colors run into the rows used by
      // the separator and the button.
      builder.addSeparator("", cst.xyw(1, 10, 11));

      // add custom button to select other colors
      CButton button = GUIFactory.createButton(Resources.loadString("CUSTOM_",
         "VueDialog"));
      button.addActionListener(new CustomColorAction(this));
      builder.add((Component) button, cst.xyw(2, 12, 9));
      return (Component) builder.getPanel();
   }

   /**
    * Creates a color swatch for a specific color.
    * 
    * @param fillColor color used to fill the swatch
    * @param outlineColor color used to outline the swatch
    * @return swatch to be displayed
    */
   protected CLabel createSwatch(Color fillColor, Color outlineColor)
   {
      CLabel label = GUIFactory.createLabel();
      label.setIcon(new ColorSwatchIcon(this, fillColor, outlineColor));
      return label;
   }

   /** {@inheritDoc} */
   public void keyPressed(KeyEvent event)
   {
      switch(event.getKeyCode())
      {
         // Escape only hides the popup here; the fall-through into default does nothing more.
         case KeyEvent.VK_ESCAPE:
            hide();
         default:
            break;
      }
   }

   /** {@inheritDoc} */
   public void keyReleased(KeyEvent event)
   {
      // Not Used.
   }

   /** {@inheritDoc} */
   public void keyTyped(KeyEvent event)
   {
      // Not Used.
   }

   /** {@inheritDoc} */
   public void focusGained(FocusEvent event)
   {
      // Not Used.
   }

   /** {@inheritDoc} */
   public void focusLost(FocusEvent event)
   {
      hide();
   }

   /** {@inheritDoc} */
   public void componentHidden(ComponentEvent event)
   {
      hide();
   }

   /** {@inheritDoc} */
   public void componentMoved(ComponentEvent event)
   {
      hide();
   }

   /** {@inheritDoc} */
   public void componentResized(ComponentEvent event)
   {
      hide();
   }

   /** {@inheritDoc} */
   public void componentShown(ComponentEvent event)
   {
      hide();
   }

   /**
    * Sets the color to be initially selected.
    * 
    * @param color initial selected color
    */
   public void setInitialColor(Color color)
   {
      this.initialColor = color;
   }

   /**
    * Sets the selected color of a chooser.
    * 
    * @param chooser the chooser
    * @param color the selected color
    * @return the selected color
    */
   static Color setSelectedColor(ColorChooser chooser, Color color)
   {
      chooser.selectedColor = color;
      return color;
   }

   /**
    * Returns the color applier of a chooser.
    * 
    * @param chooser the chooser
    * @return applier callback, may be null
    */
   static ComponentColorSetter getApplier(ColorChooser chooser)
   {
      return chooser.applier;
   }

   /**
    * Returns the component affected by a chooser.
    * 
    * @param chooser the chooser
    * @return affected component
    */
   static Component getComponent(ColorChooser chooser)
   {
      return chooser.component;
   }

   /**
    * Returns the selected color of a chooser.
    * 
    * @param chooser the chooser
    * @return selected color
    */
   static Color getCurrentColor(ColorChooser chooser)
   {
      return chooser.selectedColor;
   }

   /**
    * Returns the frame of a chooser.
    * 
    * @param chooser the chooser
    * @return associated VueFrame
    */
   static VueFrame getFrame(ColorChooser chooser)
   {
      return chooser.frame;
   }

   /**
    * Returns the initially selected color of a chooser.
    * 
    * @param chooser the chooser
    * @return initial color, may be null
    */
   static Color getInitialColor(ColorChooser chooser)
   {
      return chooser.initialColor;
   }
}
