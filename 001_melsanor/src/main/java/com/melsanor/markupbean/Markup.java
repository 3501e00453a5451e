/*
 * Declares the operations a markup document offers. These cover its base file placement, name and
 * information strings, and its visibility, read-only and modified flags. They also cover a
 * calibration value, layers with an active layer, a property, string-keyed user data whose keys
 * can be listed, and the default entity settings. File parameters are applied through
 * setParameters, and layers are added one at a time with addLayer.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;

public interface Markup
{
    public abstract void setBaseFileInformation(PlacementInfo placementinfo);

    public abstract PlacementInfo getBaseFileInformation();

    public abstract void setName(String s);

    public abstract String getName();

    public abstract void setMarkupInformation(String information[]);

    public abstract String[] getMarkupInformation();

    public abstract void setVisible(boolean flag);

    public abstract boolean isVisible();

    public abstract void setReadOnly(boolean flag);

    public abstract boolean isReadOnly();

    public abstract void setModified(boolean flag);

    public abstract boolean isModified();

    public abstract void setCalibration(double d);

    public abstract double getCalibration();

    public abstract void setParameters(PAN_CtlFileInfo.Ins ins);

    public abstract boolean isEmpty();

    public abstract MarkupLayer[] getLayers();

    public abstract MarkupLayer getActiveLayer();

    public abstract void setProperty(Property property);

    public abstract Property getProperty();

    public abstract Object getUserData(String s);

    public abstract void setUserData(String s, Object obj);

    public abstract String[] getUserDataKeys();

    public abstract MarkupEntitySpec getMarkupSettings();

    public abstract void addLayer(MarkupLayer markuplayer);
}
