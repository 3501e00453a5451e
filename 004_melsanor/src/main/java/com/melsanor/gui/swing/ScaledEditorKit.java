package com.melsanor.gui.swing;

import java.awt.Font;
import java.awt.geom.AffineTransform;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.LabelView;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * RTF editor kit of a ScaledTextPane: text runs are shown in their font scaled by the
 * "ZOOM_FACTOR_X" and "ZOOM_FACTOR_Y" properties the pane puts on its document.
 */
public class ScaledEditorKit extends RTFEditorKit {

    static final long serialVersionUID = 1L;

    /**
     * Only content elements (text runs) get the scaled view; every other element is built by the
     * RTF kit's own factory, which this wrapper delegates to.
     */
    private final ViewFactory factory = new ScaledViewFactory(super.getViewFactory());

    public ViewFactory getViewFactory() {
        return factory;
    }

    private static class ScaledViewFactory implements ViewFactory {
        private final ViewFactory delegate;

        ScaledViewFactory(ViewFactory delegate) {
            this.delegate = delegate;
        }

        public View create(Element elem) {
            if (AbstractDocument.ContentElementName.equals(elem.getName())) {
                return new ScaledLabelView(elem);
            }
            return delegate.create(elem);
        }
    }

    /**
     * A run of text whose font follows the zoom factors of its document.
     */
    private static class ScaledLabelView extends LabelView {
        ScaledLabelView(Element elem) {
            super(elem);
        }

        public Font getFont() {
            Font font = super.getFont();
            Document doc = getDocument();
            double zoomX = factor(doc.getProperty("ZOOM_FACTOR_X"));
            double zoomY = factor(doc.getProperty("ZOOM_FACTOR_Y"));
            // An unscaled document gets back the inherited font itself, with no derived copy.
            if (zoomX == 1 && zoomY == 1) {
                return font;
            }
            // The size follows the vertical factor; a different horizontal factor widens or
            // narrows the glyphs.
            Font scaled = font.deriveFont((float) (font.getSize2D() * zoomY));
            if (zoomX != zoomY) {
                // With zoomX 2 and zoomY 1, the size is unchanged and the glyphs are stretched 2 /
                // 1 = 2 times wider.
                scaled = scaled.deriveFont(AffineTransform.getScaleInstance(zoomX / zoomY, 1));
            }
            return scaled;
        }

        /**
         * A property that is missing, not a number or zero counts as 1, so a document without the
         * properties is shown unscaled.
         */
        private static double factor(Object value) {
            // Negative factors mean a flip, which the text size does not show.
            return value instanceof Number && ((Number) value).doubleValue() != 0
                    ? Math.abs(((Number) value).doubleValue()) : 1;
        }
    }
}
