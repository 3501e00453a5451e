package com.melsanor.markupbean.dialogs;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A component which draws sample text in the currently selected font
 * of a MarkupFontDialog. The text defaults to "AaBbYyZz123..." but,
 * if the property file supplies a localized version of the String it will
 * appear in the locale's language.
 */
class FontSamplePanel extends java.awt.Component {
  /** The text displayed in the panel, by default "AaBbYyZz123...". */
  private String sampleText;
  /** 
   * The owning MarkupFontDialog.
   * This is needed to retrieve the font to draw with.
   */
  private final MarkupFontDialog owner;

  /**
   * Constructs the sample panel for the given font dialog.
   * @param fontDialog the MarkupFontDialog instance that instantiated 
   * this object
   */
  FontSamplePanel(MarkupFontDialog fontDialog) {
    super();
   
    // initialize instance
    owner = fontDialog;
    // Uses a localized sample string if one is defined, otherwise the built-in default.
    String tmpText = com.melsanor.util.Resources.loadMrkDialogString("SAMPLE");
    sampleText = (tmpText != null) ? tmpText : "AaBbYyZz123...";
  }
  
  /**
   * Fills the panel white and draws the sample text in the middle of it,
   * using the font retrieved from the owning MarkupFontDialog.
   * @param screen the graphics context of the container running this object
   * @see java.awt.Graphics
   */
  public void paint(Graphics screen) { 
    CGraphics2D g = Graphics2DFactory.createGraphics2D(screen);

    // fill panel with a white background
    java.awt.Dimension d = getSize();
    g.setColor(Color.white);
    // Fills the whole component so text from an earlier font does not remain visible.
    g.fillRect(0.0, 0.0, d.width, d.height);
    
    // draw sample text
    g.setFont(MarkupFontDialog.getDialogFont(owner));
    g.setColor(Color.black);
    // Anchored at the centre; the 5 and 2 are passed to drawText unchanged.
    g.drawText(sampleText, d.width / 2, d.height / 2, 
        5, 2);
  }

  /**
   * Returns the preferred size for this panel that is at least the size
   * of the text needed.
   * @return the preferred size
   */
  public java.awt.Dimension getPreferredSize() {
    // get text dimensions
    PAN_CtlDimensions textDim;
    // Measured in the dialog's current font, so the preferred size follows font changes.
    textDim = MarkupFontDialog.getDialogFont(owner).getTextMetrics(sampleText).getTextDimensions();

    // determine preferred size
    java.awt.Dimension prefSize;
    java.awt.Container parent =  getParent();

    if(parent != null) {
      // Starting from the parent's size means the panel asks for at least the space it is given,
      // growing only when the text is larger.
      prefSize = parent.getSize();
    } else {
      prefSize = new java.awt.Dimension(0, 0);
    }

    // The text size is truncated to whole pixels.
    prefSize.width = Math.max((int) textDim.getWidth(), prefSize.width);
    prefSize.height = Math.max((int) textDim.getHeight(), prefSize.height);

    return prefSize;
  }  
}
