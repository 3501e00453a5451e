package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.model.CachingModel;
import com.melsanor.model.LoadContext;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Renders the highlights of a model and flashes small highlighted entities.
 */
public class HighlightRenderer extends DisplayListRenderer {

    /**
     * Number of flashes; it is also used as the step size.
     */
    private static final int FLASH_COUNT = 6;
    
    private static final int FLASH_DURATION = 24; 
    
    private static final int FLASH_STEP = FLASH_COUNT;
    
    /**
     * An entity flashes only if the view area is more than 10000 times its own area.
     */
    private static final int AREA_RATIO_LIMIT = 10000;
    
    private static final int TIMER_DELAY = 50;
    
    private static final Color WHITE = new Color(255,255,255);
    
    private static final int STATUS_DONE = 3;
    
    
    private Vector lastHighlighted = new Vector();
    private CTimer flashTimer = null;
    private int flashCounter = 0;
    /**
     * Guards flashCounter, which the timer callbacks may also change.
     */
    private Object counterLock = new Object();
    
    
    /* (non-Javadoc)
     * @see com.melsanor.view.RenderTarget#postRenderEntity(java.awt.Graphics, com.melsanor.core.RenderOptions, com.melsanor.model.LoadContext, int)
     */
    public int postRenderEntity(Graphics gc, RenderOptions ro, LoadContext context, int status) throws InterruptedException {
        // Render the highlights, if any.
        CachingModel model = (CachingModel) context;
        if (model.getHighlight().getHighlightedEntities().hasMoreElements()) {
            status = renderHighlights(gc, ro, context, status);
        }
        return status;
    }

    public int renderHighlights(Graphics gc, RenderOptions ro, LoadContext context, int status) throws InterruptedException {
        if (ro.isShowHighlights()) {
            CachingModel model = (CachingModel) context;
            if (model.getHighlight() != null) {
                Vec2DShowEntity[] entities = getHighlightEntities(model);
                if (entities != null && entities.length > 0) {
                    status = renderEntities(gc, ro, context, entities, status);
                }
            }
            // The flash is scheduled only after a complete render, whether or not any highlights
            // were drawn.
            if (status == STATUS_DONE) {
                scheduleFlash(model);
            }
        }
        return status;
    }
    
    /**
     * Expand highlight entities to concrete ones. Return <code>Vec2DShowEntity</code>s
     * @param model the model
     * @return expanded entities or null, if there are none
     */
    private Vec2DShowEntity[] getHighlightEntities(CachingModel model) {
        Enumeration en = model.getHighlight().getHighlightedEntities();
        Vector vec = new Vector();
        while (en.hasMoreElements()) {
            Vue2DEntity e = (Vue2DEntity) en.nextElement();
            // Abstract entities are expanded into their concrete instances, each keeping the
            // abstract entity's mode, color and action.
            if (model.getEntityDefinition(e.getType()).isAbstract()) {
                Vector classes = getConcreteEntities(model, e);
                Vec2DShowEntity hse = model.getHighlight().getHighlight(e);
                int mode = hse.getMode();
                int color = hse.getColor();
                int action = hse.getAction();
                for (int j = 0; j < classes.size(); j++) {
                    e = (Vue2DEntity) classes.elementAt(j);
                    hse = new Vec2DShowEntity(e.getType(), e.getName(), mode, color, action);
                    hse.setHandle(e.getHandle());
                    vec.addElement(hse);
                }
            } else {
                vec.addElement(model.getHighlight().getHighlight(e));
            }
        }
        Vec2DShowEntity entities[] = null;
        if (vec.size() > 0) {
            entities = new Vec2DShowEntity[vec.size()];
            vec.copyInto(entities);
        }
        return entities;
    }

    /**
     * Get concrete entities corresponding to an abstract entity.
     * @param model the model
     * @param entity the abstract entity
     * @return a vector of concrete entities
     */
    private Vector getConcreteEntities(CachingModel model, Vue2DEntity entity) {
        // Get the classes
        final Vector classes = new Vector();
        model.enumEntityDefinitions(new DefinitionTypeCollector(this, entity, classes));
        // Get the entities
        final Vector entities = new Vector();
        model.enumEntities(new EntityCollector(this, classes, entity, entities));
        return entities;
    }
    
    /**
     * Starts flashing the highlighted entities, if the highlight has changed.
     * @param model the model
     */
    private void scheduleFlash(CachingModel model) {
        // The counter is reset on every completed render, even when the flash is not restarted.
        resetCount();
        if (!hasHighlightChanged(model)) {
            return;
        }
        // Any running flash is stopped first, so only one timer is active at a time.
        if (flashTimer != null) {
            flashTimer.stop();
            flashTimer = null;
            resetCount();
        }
        PAN_CtlRange[] ranges = collectFlashRanges(model);
        if (ranges != null && ranges.length > 0) {
            flashTimer = GUIFactory.createTimer(TIMER_DELAY, new HighlightBlinker(this, model.getPage().getDocument().getVueBean(), ranges));
            flashTimer.restart();
        }
    }
    
    /**
     * Resets the highlight counter
     */
    private void resetCount() {
        synchronized (counterLock) {
            flashCounter = 0;
        }
    }

    
    /**
     * Compares entities by identity and order, and stores the new list when it differs. An empty
     * list matches another empty list, so it counts as unchanged.
     */
    private boolean hasHighlightChanged(CachingModel model) {
        Enumeration en = model.getHighlight().getHighlightedEntities();
        Vector vec = new Vector();
        while (en.hasMoreElements()) {
            vec.addElement((Vue2DEntity) en.nextElement());
        }
        boolean changed = true;
        int size = vec.size();
        if (lastHighlighted.size() == size) {
            changed = false;
            if (size != 0) {
                for (int i = 0; i < size; i++) {
                    if (lastHighlighted.elementAt(i) != vec.elementAt(i)) {
                        changed = true;
                        break;
                    }
                }
            }
        }
        if (changed) {
            lastHighlighted = vec;
        }
        return changed;
    }

    /**
     * Collect the client coordinates of the highlights and return an array of boxes.
     * @param model the model
     * @return coordinates of the highlights or null, if no flashable highlighted entities.
     */
    private PAN_CtlRange[] collectFlashRanges(CachingModel model) {
        Vector vec = new Vector();
        Enumeration en = model.getHighlight().getHighlightedEntities();
        VueBean vueBean = model.getPage().getDocument().getVueBean();
        while (en.hasMoreElements()) {
            PAN_CtlRange box = ((Vue2DEntity) en.nextElement()).getExtents();
            if (box != null) {
                // The extents are copied before worldToClient changes them, so the entity's own
                // range is not altered.
                box = new PAN_CtlRange(box);
                vueBean.worldToClient(box);
                if (isFlashable(vueBean, box)) {
                    vec.addElement(box);
                }
            }
        }
        PAN_CtlRange flashBoxes[] = null;
        if (vec.size() > 0) {
            flashBoxes = new PAN_CtlRange[vec.size()];
            vec.copyInto(flashBoxes);
        }
        return flashBoxes;
    }
    
    /**
     * Check if the range is small on screen: below the pixel limit in both
     * directions and tiny compared to the visible view.
     * @param vueBean the Vue bean
     * @param range the range of the graphics item
     * @return <code>true</code> if the range should be flashed, <code>false</code> if
     *         not
     */
    private boolean isFlashable(VueBean vueBean, PAN_CtlRange range) {
        final double MIN_PIXELS = 16;
        // Example: an 8 by 20 box fails the check because its height reaches 16.
        if (range != null && (range.width() >= MIN_PIXELS || range.height() >= MIN_PIXELS)) {
            return false;
        }
        PAN_CtlRange viewExtents = vueBean.getViewExtents();
        vueBean.worldToClient(viewExtents);
        // Only entities whose center lies inside the visible view can flash.
        if (viewExtents.contains(range.center())) {
            final double entityArea = Math.abs(range.width() * range.height());
            final double viewArea = Math.abs(viewExtents.width() * viewExtents.height());
            return (viewArea / entityArea) > AREA_RATIO_LIMIT;
        }
        return false;
    }

    /**
     * Static bridges that let HighlightBlinker share this renderer's flash state.
     */
    static Object lockOf(HighlightRenderer renderer) {
        return renderer.counterLock;
    }

    static Color whiteColor() {
        return WHITE;
    }

    static int countOf(HighlightRenderer renderer) {
        return renderer.flashCounter;
    }

    static void incrementCount(HighlightRenderer renderer) {
        renderer.flashCounter++;
    }

    static CTimer timerOf(HighlightRenderer renderer) {
        return renderer.flashTimer;
    }

    static void setTimer(HighlightRenderer renderer, CTimer timer) {
        renderer.flashTimer = timer;
    }

    static void resetState(HighlightRenderer renderer) {
        renderer.resetCount();
    }
}
