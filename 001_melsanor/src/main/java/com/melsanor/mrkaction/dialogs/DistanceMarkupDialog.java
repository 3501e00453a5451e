/*
 * Minimum-distance panel that can turn each computed result into a distance markup. When its check
 * box is selected, showDistance computes the deltas between the two closest points and adds a
 * MarkupDistance entity through the markup bean's point editor. Otherwise the base class shows the
 * result as usual.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.markupbean.Countable;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.PolylineEditor;
import com.melsanor.vueaction.dialogs.MinDistancePanel;

import java.awt.BorderLayout;
import java.awt.Component;

public class DistanceMarkupDialog extends MinDistancePanel implements Countable {
    /**
     * Created in createZoomPanel, so showDistance depends on that panel having been built first.
     */
    private CCheckBox distanceCheckBox = null;

    public DistanceMarkupDialog(VueBasicDialog owner) {
        super(owner);
        // the overridden initialize() does nothing, so the base initialization runs here
        super.initialize();
    }


    protected void initialize() {}
    protected CPanel createZoomPanel() {
        CPanel panel = super.createZoomPanel();

        // The dialog itself listens to the check box.
        distanceCheckBox = createCheckBox("ECAD_ADDDISTANCE");
        distanceCheckBox.addActionListener(this);

        // The box starts checked unless the active markup is read-only.
        boolean readOnly = isMarkupReadOnly();
        distanceCheckBox.setSelected(!readOnly);
        distanceCheckBox.setSelected(!readOnly);

        panel.add((Component) distanceCheckBox, BorderLayout.WEST);
        return panel;
    }

    private boolean isMarkupReadOnly() {
        return getVueBean().getMarkupBean().getActiveMarkup().isReadOnly();
    }
    /**
     * Returns the base class's unit selection.
     */
    public int getUnitIndex() {
        return getUnits();
    }
    /**
     * Switches the bean to 'A' mode with the MarkupDistance class, registers the dialog as client,
     * feeds both points to the point editor and ends at the second point, then returns the bean to
     * 'S' mode. No markup is added when there is no markup bean or no point editor.
     */
    private void addDistanceMarkup(PAN_CtlPoint point1, PAN_CtlPoint point2) {

        MarkupBean markupBean = getVueBean().getMarkupBean();
        if (markupBean != null) {
            markupBean.setMarkupEntityClass("com.melsanor.markupbean.MarkupDistance");
            markupBean.setMousePointFilter(null);
            markupBean.setActionMode('A');
            setMarkupClient(this);
            // The editor comes from the bean's mouse point filter after the filter has been set to
            // null.
            PolylineEditor filter = markupBean.getMousePointFilter().getPointEditor();
            if (filter != null) {
                filter.addPoint(point1, 1, 0);
                filter.addPoint(point2, 1, 0);
                filter.endPoint(point2);
            }
            markupBean.setActionMode('S');
        }
    }

    /**
     * With the box checked, the base display is skipped and the result is recorded as a markup
     * instead.
     */
    protected void showDistance(Vec2DMinimumDistance distanceResult) {
        if (distanceCheckBox.isSelected()) {
            PAN_CtlPoint point1 = distanceResult.getFirstPoint();
            PAN_CtlPoint point2 = distanceResult.getSecondPoint();
            computeDeltas(point1, point2);
            addDistanceMarkup(point1, point2);
        }
        else {
            super.showDistance(distanceResult);
        }
    }
}
