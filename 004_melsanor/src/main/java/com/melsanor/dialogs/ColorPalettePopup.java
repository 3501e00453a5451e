/*
 * Shows a popup grid of color swatches beside an anchor component and reports the picked color to
 * a ColorChooserListener. showPopup builds a fresh panel each time and opens it at an offset from
 * the anchor's screen position. It also hooks key and focus listeners on the anchor and mouse and
 * component listeners on its ancestors, so Escape, focus moving outside the panel, a click on an
 * ancestor, or the enclosing container moving or resizing all call hidePopup. hidePopup removes
 * the same hooks by repeating the same ancestor walk, so the component hierarchy must not change
 * while the popup is open. A swatch click or an accepted custom-color dialog sets the chosen color
 * and notifies the listener with the anchor.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPopup;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class ColorPalettePopup implements ComponentListener, FocusListener, KeyListener {
    private ColorChooserListener listener;

    /**
     * Colors shown instead of the defaults; null means getDefaultColors is used. It is read only
     * when the panel is built, so a change shows up on the next showPopup.
     */
    private Color[] customColors = null;
    /**
     * Non-null only while the popup is open; showPopup does nothing while it is set, and hidePopup
     * clears it so the popup can be shown again.
     */
    private CPopup popup = null;
    private Component anchor;
    /**
     * Root of the last built panel; focusLost uses it to tell whether focus moved into the popup.
     */
    private Component popupPanel = null;
    private VueFrame frame = null;
    private Color chosenColor = null;
    private Color initialColor = null;
    /**
     * Optional extra button placed above the swatches; when set, everything below it shifts down
     * four rows.
     */
    private CButton customButton = null;

    public void setCustomButton(CButton customButton) {
        this.customButton = customButton;
    }

    public ColorPalettePopup(VueFrame frame, Component anchor) {
        this.frame = frame;
        this.anchor = anchor;
    }

    public void setColorListener(ColorChooserListener listener) {
        this.listener = listener;
    }

    public void setColors(Color[] colors) {
        customColors = colors;
    }

    public Color[] getColors() {
        return customColors;
    }

    /**
     * Returns a new 20-entry array on each call, so a caller may change it without affecting later
     * calls. In the five-column grid these fill four rows of five.
     */
    public Color[] getDefaultColors() {
        Color[] default_colors = new Color[20];
        default_colors[0] = Color.white;
        default_colors[1] = Color.yellow;
        default_colors[2] = Color.red;
        default_colors[3] = Color.pink;
        default_colors[4] = Color.orange;
        default_colors[5] = Color.magenta;
        default_colors[6] = Color.green;
        default_colors[7] = new Color(0, 128, 0);
        default_colors[8] = Color.gray;
        default_colors[9] = Color.darkGray;
        default_colors[10] = Color.cyan;
        default_colors[11] = Color.blue;
        default_colors[12] = Color.black;
        default_colors[13] = new Color(0, 0, 128);
        default_colors[14] = new Color(128, 0, 0);
        default_colors[15] = new Color(128, 128, 0);
        default_colors[16] = new Color(123, 104, 238);
        default_colors[17] = new Color(128, 0, 128);
        default_colors[18] = new Color(0, 128, 128);
        default_colors[19] = new Color(192, 192, 192);
        return default_colors;
    }

    public Color getChosenColor() {
        return chosenColor;
    }

    public void showPopup(int offsetX, int offsetY) {
        if (popup == null) {
            // The offsets are added to the anchor's on-screen location, so the anchor must be
            // showing on screen when this runs.
            Point p = anchor.getLocationOnScreen();
            popup = GUIFactory.createPopup(anchor, buildPopupPanel(), p.x + offsetX, p.y	+ offsetY);
            anchor.addKeyListener(this);
            anchor.addFocusListener(this);
            // Walks up from the anchor, adding the click-to-close listener to each ancestor, and
            // stops at the topmost container or at the first CategoryOptionsDialog; the anchor
            // itself does not get the mouse listener. The container where the walk stops also gets
            // the component listener, so moving, resizing, showing or hiding it closes the popup.
            Component parent = anchor;
            do {
                if (parent.getParent() == null)	break;
                if (parent instanceof CategoryOptionsDialog) break;
                parent = parent.getParent();
                parent.addMouseListener(mouseListener);
            } while (true);
            parent.addComponentListener(this);
            popup.show();
        }
    }

    public void hidePopup() {
        if (popup != null) {
            anchor.removeKeyListener(this);
            anchor.removeFocusListener(this);

            // Repeats the walk in showPopup step for step, so each listener added there is removed
            // from the same component.
            Component parent = anchor;
            do {
                if (parent.getParent() == null)	break;
                if (parent instanceof CategoryOptionsDialog) break;
                parent = parent.getParent();
                parent.removeMouseListener(mouseListener);
            } while (true);
            parent.removeComponentListener(this);

            popup.hide();
            // Cleared only after hiding, so a later showPopup builds and shows a new popup.
            popup = null;
        }
    }

    private Component buildPopupPanel() {
        Color color = GUIFactory.createPanel().getBackground();
        Color highlight = GUIFactory.getButtonHighlightColor();
        Color shadow = GUIFactory.getButtonDarkShadowColor();
        // Odd columns are 1dlu gaps and columns 2, 4, 6, 8 and 10 hold swatches, giving five per
        // row; the rows follow the same gap-and-content pattern for 16 rows.
        String colSpecs = "1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu";
        String rowSpecs = "1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, " +
        		"pref, 1dlu, pref, 1dlu, pref, 1dlu, pref";
        FormLayout layout = new FormLayout(colSpecs, rowSpecs);
        com.jgoodies.forms.builder.c builder = new com.jgoodies.forms.builder.c(layout);

        builder.a((Border) GUIFactory.createBevelBorder(BevelBorder.RAISED, highlight,
                shadow));
        Color[] colors = customColors != null ? customColors : getDefaultColors();
        CellConstraints cc = new CellConstraints();
        int startRow = 0;
        // The custom button spans columns 2 to 10 on row 2, a blank separator spans all 11 columns
        // on row 4, and startRow pushes everything after them four rows down.
        if (customButton != null) {
            builder.a(customButton, cc.xyw(2, 2, 9));
            builder.f("", cc.xyw(1, 4, 11));
            startRow = 4;
        }
        for(int i = 0; i < colors.length; i++) {
        	final int index = i;
            final CLabel label = createColorLabel(colors[i], color.darker());
            // Hover toggles the icon's highlight and repaints only this label. A click reads the
            // color back from the icon, so the icon's fill color is the value reported.
            label.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(MouseEvent e) {
                    ((BorderColorIcon) label.getCIcon()).setHighlighted(true);
                    label.repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    ((BorderColorIcon) label.getCIcon()).setHighlighted(false);
                    label.repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    BorderColorIcon icon = (BorderColorIcon) label.getCIcon();
                    chosenColor = icon.getFillColor();
                    if (listener != null) {
                    	listener.onColorChosen(anchor, chosenColor);
                    }
                    hidePopup();
                }
            });
            // Swatch i goes to column 2*(i%5)+2 and row 2*(i/5)+2+startRow. For i = 7 without a
            // custom button that is column 6, row 4; the last default swatch, i = 19, lands on row
            // 8, or row 12 with startRow 4.
            builder.a(label, cc.xy(2 * (index % 5) + 2, 2 * (index / 5) + 2 + startRow));
        }
        // Blank separator below the swatches. With startRow 4 it sits on row 14 and the
        // custom-color button on row 16, the last row spec.
        builder.f("", cc.xyw(1, 10 + startRow, 11));
        CButton customColorButton = GUIFactory.createButton(Resources.loadString(
                "CUSTOM_", "VueDialog"));
        // The popup is hidden before the dialog opens, and the dialog's result is read once show
        // returns. The listener is called only when getResult is true; otherwise chosenColor keeps
        // its previous value.
        customColorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hidePopup();
                CustomColorDialog dialog = new CustomColorDialog(frame);
                if (initialColor != null) {
                	dialog.setInitialColor(initialColor);
                }
                dialog.show();
                if (dialog.getResult()) {
                    chosenColor = dialog.getChosenColor();
                    if (listener != null) {
                    	listener.onColorChosen(anchor, chosenColor);
                    }
                }
            }
        });
        builder.a(customColorButton,
                cc.xyw(2, 12 + startRow, 9));

        popupPanel = builder.d();
        return popupPanel;
    }

    protected CLabel createColorLabel(Color fillColor, Color borderColor) {
        CLabel label = GUIFactory.createLabel();
        label.setIcon(new BorderColorIcon(fillColor, borderColor));
        return label;
    }

    /**
     * Registered only on the anchor, so Escape closes the popup only while the anchor receives key
     * events.
     */
    public void keyPressed(KeyEvent e) {
        switch(e.getKeyCode()) {
        case KeyEvent.VK_ESCAPE:
            hidePopup();
            break;
        }
    }

    public void keyReleased(KeyEvent e) {

    }

    public void keyTyped(KeyEvent e) {

    }

    public void focusGained(FocusEvent e) {

    }

    /**
     * Called when the anchor loses focus. The popup stays open only if the component gaining focus
     * is nested inside the popup panel; a null opposite component closes it.
     */
    public void focusLost(FocusEvent e) {
        Component component = e.getOppositeComponent();
        boolean focusingPopup = isDescendantOfPopup(component);
        if(!focusingPopup)
            hidePopup();
    }

    /**
     * Starts from the component's parent, so only components nested inside popupPanel match, not
     * popupPanel itself.
     */
    private boolean isDescendantOfPopup(Component component) {
        if(component == null)
            return false;
        Component parent = component.getParent();
        boolean matches = false;
        for(; parent != null; parent = parent.getParent()) {
            if(parent != popupPanel)
                continue;
            matches = true;
            break;
        }
        return matches;
    }

    /**
     * The four component callbacks all close the popup, so any move, resize, show or hide of the
     * container found in showPopup dismisses it.
     */
    public void componentHidden(ComponentEvent e) {
        hidePopup();
    }

    public void componentMoved(ComponentEvent e) {
        hidePopup();
    }

    public void componentResized(ComponentEvent e) {
        hidePopup();
    }

    public void componentShown(ComponentEvent e) {
        hidePopup();
    }

    /**
     * Used only to preset the custom-color dialog; it does not mark any swatch.
     */
    public void setInitialColor(Color initialColor) {
        this.initialColor = initialColor;
    }

    /**
     * One shared instance is added to the ancestors in showPopup, which lets hidePopup remove the
     * same object again.
     */
    private MouseListener mouseListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            hidePopup();
        }
    };

    /**
     * Swatch icon: a 22x22 area holding a border square, an optional hover highlight and a 14x14
     * fill.
     */
    class BorderColorIcon implements CIcon {

        private static final int FILL_SIZE = 14;
        private static final int FRAME_SIZE = FILL_SIZE;
        private boolean highlighted = false;
        private Color borderColor = null;
        private Color fillColor = Color.black;

        public BorderColorIcon(Color fillColor, Color borderColor) {
            this.fillColor = fillColor;
            this.borderColor = borderColor;
        }

        public Color getFillColor() {
            return fillColor;
        }

        public void setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
        }

        /**
         * FRAME_SIZE + 8 = 22 leaves a 3-pixel margin and a 1-pixel border around the 14-pixel
         * fill on each side.
         */
        public int getIconWidth() {
            return FRAME_SIZE + 8;
        }

        public int getIconHeight() {
            return FRAME_SIZE + 8;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(borderColor);
            // drawRect covers width+1 pixels, so the border spans x+3 to x+18 and encloses the
            // fill at x+4 to x+17.
            g.drawRect(x + 3, y + 3, FILL_SIZE + 1, FILL_SIZE + 1);

            // highlight
            if (highlighted) {
                Color color = GUIFactory.getActiveCaptionColor();
                g.setColor(color);
                // The highlight outline spans x to x+21, the full 22-pixel icon. The translucent
                // fill below uses alpha 64 of a brighter caption color and also tints the border
                // square.
                g.drawRect(x, y, FRAME_SIZE + 7, FRAME_SIZE + 7);
                color = color.brighter();
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 64));
                g.fillRect(x, y, FRAME_SIZE + 7, FRAME_SIZE + 7);
            }
            // fill
            g.setColor(fillColor);
            // Painted last, so the swatch color stays opaque over the highlight tint.
            g.fillRect(x + 4, y + 4, FILL_SIZE, FILL_SIZE);
        }
    }
}
