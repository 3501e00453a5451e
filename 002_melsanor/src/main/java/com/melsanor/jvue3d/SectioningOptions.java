/*
 * Configures a section cut through a set of entities: an enabled flag, a plane given by origin and
 * normal, and boolean display options for front, back, edges, shaded section, plane visibility and
 * section creation.
 */
package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

public interface SectioningOptions {

    public VueEntity[] getEntities();

    /**
     * Switched on or off with enable(boolean) and read back with isEnabled().
     */
    public void enable(boolean val);

    public boolean isEnabled();

    public PAN_CtlPoint getPlaneOrigin(PAN_CtlPoint result);

    public void setPlaneOrigin(PAN_CtlPoint result);

    public PAN_CtlPoint getPlaneNormal(PAN_CtlPoint result);

    public void setPlaneNormal(PAN_CtlPoint result);

    public boolean getOptionShowFront();

    public void setOptionShowFront(boolean val);

    public boolean getOptionShowBack();

    public void setOptionShowBack(boolean val);

    public boolean getOptionShowEdges();

    public void setOptionShowEdges(boolean val);

    public boolean getOptionShowShadedSection();

    public void setOptionShowShadedSection(boolean val);

    public boolean getOptionCreateSection();

    public void setOptionCreateSection(boolean val);

    public boolean getOptionShowPlane();

    public void setOptionShowPlane(boolean val);

}
