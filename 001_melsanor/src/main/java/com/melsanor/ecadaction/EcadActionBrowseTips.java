/*
 * Menu checkbox action that shows hover tooltips over places on an ECAD 2D page. When the page is
 * ECAD, the block is 0 and the profile's ECAD Tooltip flag is on (default true), it installs a
 * TipMouseListener on mouse-tool slot 2; otherwise it removes and releases it. On hover the
 * listener highlights the place under the cursor and builds text from its display name plus every
 * attribute marked for browse tips, formatting floating values with profile digit counts. A list
 * of visible entity type names is cached and cleared on file, page and custom-entity changes, and
 * static accessors expose it, the controller and the tooltip text to EcadActionBrowseTipsTool.
 */
package com.melsanor.ecadaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DPlace;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Displays a menu choice to control browse tips.
 */
public class EcadActionBrowseTips extends VueActionMultiMenu {
    private final static String[] menuIds = {
        "ECAD_BROWSETIPS" //$NON-NLS-1$
    };

    /**
     * Cached result of getVisibleTypeNames; null means it must be recomputed.
     */
    private String[] visibleTypeNames=null;
    /**
     * Non-null only while the tooltip listener is installed in the mouse tool manager.
     */
    private TipMouseListener tipMouseListener=null;

    /**
     * Default constructor.
     */
    public EcadActionBrowseTips() {
        super(null, null, menuIds, null);
        setItemView((byte) 0, 3);
        setCheckboxes(true);
        setViewListener(true);
        setModelListener(true);
    }
					      
    /**
     * Adds the view and updates the enabled state.
     */
    public void addViewToContext(Object context, String _menuId) {
        super.addViewToContext(context, _menuId);
        setEnabledByCurrentState();
    }

    /**
     * Upon setting the view, update the enable condition based
     * upon the state of the view.
     */
    public void onViewEvent(VueEvent e) {
        switch (e.getEvent()) {
        // A view change re-checks enablement; an ECAD options change re-checks the install
        // condition, which includes the profile's Tooltip flag.
        case VueEvent.ONVIEWCHANGED:
            setEnabledByCurrentState();
            break;
        case VueEvent.ONECADOPTIONSCHANGED:
            updateMouseTool();
            break;
	}
    }

    public void onFileEvent(VueEvent e) {
        switch (e.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            updateMouseTool();
            setEnabledByCurrentState();
            break;
        // A new file or page may have different entity types, so the visible type cache is
        // dropped.
        case VueEvent.ONSETFILE:
        case VueEvent.ONSETPAGE:
            visibleTypeNames = null;
            break;
        // Disabled while a file is being set; a later active-view event re-enables it.
        case VueEvent.ONSETTINGFILE:
            setEnabled(false);
            break;

        }
    }

    /**
     * Tips need an ECAD page and block 0.
     */
    private boolean canShowTips() { 
        return getPerformer().isEcadPage() 
            && getPerformer().getBlock() == 0;
    }

    protected void setEnabledByCurrentState() {
        setEnabled(canShowTips());
    }

    public void onModelEvent(VueModelEvent e) {
        switch (e.getType()) {
        case VueModelEvent.ONCUSTOMENTITIESCHANGED:
            visibleTypeNames = null;
            break;
        }
    }

    /**
     * Keeps type names whose visible flag is TRUE and caches the result, so names [A, B, C] with
     * flags [TRUE, FALSE, TRUE] give [A, C]. A null result, from a non-ECAD page, no custom
     * entities or a flag count mismatch, is not cached and is retried on the next call.
     */
    private String[] getVisibleTypeNames() {
        String[] allTypeNames;
        Boolean[] visibleFlags;
        Vector visibleTypenames = new Vector();

        if (visibleTypeNames!=null) {
            return visibleTypeNames;
        }
        allTypeNames = getAllTypeNames();
        if (allTypeNames==null) {
            return null;
        }
        visibleFlags = getVisibleFlags(allTypeNames);
        if (visibleFlags==null || visibleFlags.length!=allTypeNames.length) {
            return null;
        }
        for (int i=0; i<allTypeNames.length; i++) {
            if (Boolean.TRUE.equals(visibleFlags[i])) {
                visibleTypenames.addElement(allTypeNames[i]);
            }
        }
        visibleTypeNames = new String[visibleTypenames.size()];
        visibleTypenames.copyInto(visibleTypeNames);

        return visibleTypeNames;
    }

    private String[] getAllTypeNames() {
        Vector typeNames;
        String[] allTypeNames;

        // Non-ECAD pages have no type names and yield null.
        if (!getPerformer().isEcadPage()) {
            return null;
        }
        typeNames = new Vector();

        // collect the entity type names from the controller definitions
        get2DController().enumEntityDefinitions(new TipsMixedTypeCollector(this, typeNames));

        allTypeNames = new String[typeNames.size()];
        typeNames.copyInto(allTypeNames);

        return allTypeNames;
    }
    
    /**
     * Each type is looked up under "ENTITY_TYPE_ATTRIBUTES"; a missing entity or a missing
     * "Visible" attribute counts as TRUE, so types are visible unless stored otherwise.
     */
    private Boolean[] getVisibleFlags(String[] typeNames) {
        Vue2DEntity entity;
        Vue2DCustomEntities coll = get2DController().getCustomEntities();

        if (coll==null) {
            return null;
        }
        Boolean[] result = new Boolean[typeNames.length];
        for (int i=0; i<result.length; i++) {
            entity = coll.getEntity("ENTITY_TYPE_ATTRIBUTES", typeNames[i]); //$NON-NLS-1$
            if (entity!=null) {
                result[i] = (Boolean)entity.getAttribute("Visible"); //$NON-NLS-1$
            }
            if (result[i]==null) {
                result[i] = Boolean.TRUE;
            }
        }

        return result;
    }

    private Vue2DController get2DController() {
        return getPerformer().getController().get2DController();
    }

    /**
     * Starts from the label, puts " : " before the first attribute and ",\n" between later ones,
     * and skips attributes that are not for browse tips or whose value is null or empty text. For
     * example, label "R5" with Value "10k" (suffix "ohm") and Layer "Top" gives "R5 : Value = 10k
     * ohm,\nLayer = Top".
     */
    private String buildTooltipText(Vue2DEntity entity, String label) {
        StringBuffer text;

        Vue2DEntityDefinition type = getPerformer().getController().get2DController().getEntityDefinition(entity.getType());
        Enumeration attributes = type.getAttributes();
        Object nextAttribute = null;
        Vue2DEntityDefinitionAttribute attr;
        boolean firstBrowseTip = true;
        String attrValue;

        text = new StringBuffer(label);
        while (attributes.hasMoreElements()) {
            attr = (Vue2DEntityDefinitionAttribute) attributes.nextElement();
            if (!attr.isForBrowseTip()) {
                continue;
            }
            nextAttribute = entity.getResolvedAttribute(attr.getName());
            if (nextAttribute==null || nextAttribute.toString().length()==0) {
	        continue;
	    }

            // add the attribute value to the label
            if (firstBrowseTip) {
                firstBrowseTip = false;
                text.append(" : "); //$NON-NLS-1$
            }
            else {
                text.append(",\n"); //$NON-NLS-1$
            }
            String suffix = attr.getSuffix();
            // Control points are written as name = (x)(y) plus any suffix.
            if (nextAttribute instanceof PAN_CtlPoint) {
                PAN_CtlPoint point = (PAN_CtlPoint)nextAttribute;
                text.append(attr.getName()+" = " //$NON-NLS-1$
                    + "("+point.x+")" //$NON-NLS-1$ //$NON-NLS-2$
                    + "("+point.y+")" //$NON-NLS-1$ //$NON-NLS-2$
                    + (suffix!=null ? " "+suffix : "")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
	        // Only Double and Float go through formatNumber; integers and other values use
	        // toString unchanged.
	        if (nextAttribute instanceof Double || nextAttribute instanceof Float) {
	            attrValue = formatNumber(((Number)nextAttribute).doubleValue());
	        }
	        else {
	            attrValue = nextAttribute.toString();
	        }
            text.append(attr.getName()+" = " + attrValue //$NON-NLS-1$
                + (suffix!=null ? " "+suffix : "")); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return text.toString();
    }

    private void updateMouseTool() {
        // Listener state follows the install condition; nothing is done when it should not be
        // installed and none exists.
        boolean install = canShowTips() && isTooltipEnabled();

        if (!install && tipMouseListener==null) {
            return;
        }
        
        VueMouseToolManager mouseManager = getPerformer().getMouseToolManager();
        if (install) {
            // The listener is reused across calls and registered for both mouse and motion events
            // in slot 2.
            if (tipMouseListener==null) {
                tipMouseListener = new TipMouseListener(getPerformer());
            }
            if (!tipMouseListener.isActive()) {
                tipMouseListener.activate();
            }
            mouseManager.setMouseListener(2, tipMouseListener);
            mouseManager.setMouseMotionListener(2, tipMouseListener);
        }
        else {
            // Removal unregisters both listener kinds, releases the listener so it leaves the
            // tooltip manager, and drops it so a later install makes a new one.
            if (tipMouseListener!=null) {
                mouseManager.removeMouseListener(2, tipMouseListener);
                mouseManager.removeMouseMotionListener(2, tipMouseListener);
                tipMouseListener.release();
                tipMouseListener = null;
            }
        }
    }

    private boolean isTooltipEnabled() {
        // Defaults to on when the profile has no entry.
        return getProfile().getBoolean("ECAD", "Tooltip", true); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private String formatNumber(double num) {
        // Digit counts come from the profile "Options" section, 5 integral and 6 decimal by
        // default.
        return com.melsanor.util.Util.formatDouble(num, getIntegralDigits(), getDecimalDigits(), true);
    }

    private int getIntegralDigits() {
        return getProfile().getInteger("Options", "IntegralDigitsNumber", 5); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private int getDecimalDigits() {
        return getProfile().getInteger("Options", "DigitsNumber", 6); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Mouse adapter in mode 2 that ties the client area to the tooltip manager while active and
     * supplies the tooltip text for the place under the cursor.
     */
    private class TipMouseListener extends VueMouseToolManager.VueMouseAdapter {

        /**
         * Fetched lazily from the 2D controller on the first tooltip request.
         */
        private Vue2DHighlight tipHighlight=null;
        private Vue2DEntity highlightedEntity;

        public TipMouseListener(VueBean performer) {
            super(performer);
            setMode(2);
        }

        /**
         * Registers or unregisters the export panel with the tooltip manager.
         */
        public void setActive(boolean active) {
            // Returns early when the state is unchanged, so the client area is never registered or
            // unregistered twice in a row.
            if (active == isActive()) {
                return;
            }
            super.setActive(active);
            if (active) {
                getToolTipManager().registerComponent(getPerformer().getClientArea());
            }
            else {
                getToolTipManager().unregisterComponent(getPerformer().getClientArea());
            }
        }

        public void release() {
            if (isActive()) {
                setActive(false);
            }
        }

        /**
         * Tooltips are switched off during drags; the next plain move turns them back on and
         * re-registers the client area.
         */
        public void mouseDragged(MouseEvent e) {
            getToolTipManager().unregisterComponent(getPerformer().getClientArea());
            getToolTipManager().setEnabled(false);
        }

        public void mouseMoved(MouseEvent e) {
            getToolTipManager().setEnabled(true);
            getToolTipManager().registerComponent(getPerformer().getClientArea());
        }

        /**
         * Highlights the place under the cursor and returns its tooltip
         * text, or null if there is none.
         */
        public String getToolTipText(MouseEvent e) {
            // Only a Vue2DPlace under the cursor is highlighted and described; anything else
            // clears the highlight and yields no tooltip.
            Vue2DPlace resultPlace=null;

            if (tipHighlight==null) {
                tipHighlight=getPerformer().getController().get2DController().getHighlight();
            }

            Vue2DEntity entity = navigateToVue2DEntity(e);
            // see if there is a place at this platform point
            if (entity instanceof Vue2DPlace) {
                resultPlace=(Vue2DPlace) entity;
            }

            if (resultPlace==null) {
                tipHighlight.set(null);                
                highlightedEntity=null;
            }
            else {
                tipHighlight.set(new Vue2DEntity[] {resultPlace});
                highlightedEntity=resultPlace;
            }
            if (highlightedEntity == null) {
                return null;
            }
            
            return buildTooltipText(highlightedEntity, highlightedEntity.getDisplayName());
        }
    
    }

    /** Accessors for EcadActionBrowseTipsTool. */
    static String[] visibleTypeNamesOf(EcadActionBrowseTips tips) {
        // Static accessors that let EcadActionBrowseTipsTool reach these private helpers.
        return tips.getVisibleTypeNames();
    }

    static Vue2DController controllerOf(EcadActionBrowseTips tips) {
        return tips.get2DController();
    }

    static String tooltipOf(EcadActionBrowseTips tips, Vue2DEntity entity, String label) {
        return tips.buildTooltipText(entity, label);
    }

}
