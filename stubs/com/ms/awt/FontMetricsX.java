// Stand-in for com.ms.awt.FontMetricsX of the old Microsoft Java VM (no registry serves it): the metrics of a
// font, taken here from java.awt. Only the members the program calls.
package com.ms.awt;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class FontMetricsX {

    private final FontMetrics metrics;

    public FontMetricsX(Font font) {
        this.metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
    }

    public int getAveCharWidth() {
        return metrics.charWidth('x');
    }

    public int getHeight() {
        return metrics.getHeight();
    }

    public int getAscent() {
        return metrics.getAscent();
    }

    public int getDescent() {
        return metrics.getDescent();
    }

    public int getLeading() {
        return metrics.getLeading();
    }

    public int stringWidth(String s) {
        return metrics.stringWidth(s);
    }

    public int charWidth(char c) {
        return metrics.charWidth(c);
    }
}
