/*
 * Receives geometry as enumerations of points, polylines, lines and triangles, plus a color and
 * highlight output; each call reports success as a boolean.
 */
package com.melsanor.jvue3d;

import java.awt.Color;
import java.util.Enumeration;

public interface Faceter {

    public boolean addPoints(Enumeration points);

    public boolean addPolyline(Enumeration polyline);

    public boolean addLines(Enumeration lines);

    public boolean addTriangles(Enumeration triangles);

    public boolean setColor(Color color);

    public boolean isOutputTransformed();

    public boolean outputHighlight(VueEntity entity,
        HighlightOptions highlightOptions);

}
