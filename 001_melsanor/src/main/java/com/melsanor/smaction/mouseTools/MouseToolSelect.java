package com.melsanor.smaction.mouseTools;

import com.melsanor.core.CompareState;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueSelector;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * The select tool class. Used for picking entities, showing a selection menu
 * for entities in the hierarchy of the current selection, and companion selection.
 */
public final class MouseToolSelect extends MouseToolBase
{
    /*
     * Class Constants
     */
    /**
     * The max. # of submenu items to use when displaying a selection menu.
     */
    private static final int MENU_RANGE = 10;

    /**
     * The tolerance for picking - 2 pixels.
     */
    private static final int PICK_TOLERANCE = 2;

    /*
     * Instance Variables
     */
    /**
     * A raytracing structure, cached for speed purposes.
     */
    private RayTraceOptionsImpl pickQuery = null;

    /**
     * The last viewer mode. When the mode changes, the pick query has to be
     * set up again.
     */
    private int lastViewerMode = -1;

    /**
     * For selection menu events.
     */
    private CPopupMenu popupMenu;

    /**
     * Constructs an instance using the specified frame.
     *
     * @param vueFrame
     */
    public MouseToolSelect(VueFrame vueFrame)
    {
        super(vueFrame);
    }

    /**
     * Notifies this mouse tool when the user clicks the mouse.
     *
     * @param mouseEvent
     */
    @Override
    public void mouseClicked(MouseEvent mouseEvent)
    {
        if (mouseEvent.isConsumed())
        {
            return;
        }

        if (isSuspended())
        {
            return;
        }

        if (!Util.isLeftButtonPressed(mouseEvent))
        {
            return;
        }

        PAN_CtlPoint pt = new PAN_CtlPoint(mouseEvent.getPoint());

        //  Create a pick query if needed.
        if (pickQuery == null)
        {
            // Entity types handed to the ray trace when the cached pick query is first built.
            int[] entityTypes =
                    new int[]
                    {
                        4,
                        5,
                        6
                    };

            pickQuery = new RayTraceOptionsImpl(pt, PICK_TOLERANCE, entityTypes);
        }

        //  Update the pick query's center.
        pickQuery.setCenter(pt);
        pickQuery.clearHits();

        int viewerMode = getVueBean().getViewer().getViewState();
        // Mode 0 clears the entity restriction on every click; other modes rebuild the filter only
        // when the mode changes.
        if (viewerMode == 0)
        {
            //  No entity restriction for the pick.
            pickQuery.setEntities((VueEntity[]) null);
        }
        else if (viewerMode != lastViewerMode)
        {
            //  The mode changed: set up the pick filter for it.
            setPickFilter(pickQuery, viewerMode);
        }

        lastViewerMode = viewerMode;

        //  Raytrace from the point.
        get3DController().getRayTrace().rayTrace(pickQuery);

        boolean deleteSelection = (mouseEvent.getModifiers() & InputEvent.SHIFT_MASK) != 0;
        boolean toggleSelection = (mouseEvent.getModifiers() & InputEvent.CTRL_MASK) != 0;

        //  Push a selection pop-up menu if possible.
        VueEntity[] hitEntities = pickQuery.getHitEntities();
        // The popup is only offered for Shift without Ctrl.
        if (!toggleSelection && deleteSelection)
        {
            // The first hit is taken as the picked entity; an empty hit list gives null and no
            // menu.
            VueEntity picked = (hitEntities == null || hitEntities.length <= 0)
                               ? null : hitEntities[0];

            //  See if the pick is an entity in hierarchy of the current selection.
            VueEntity[] curSel = get3DController().getSelector().get();
            for (int index = 0;
                 curSel != null && index < curSel.length;
                 index++)
            {
                VueEntity inSel = curSel[index];
                VueEntity ent = picked;
                // Walks up the picked entity's parents to find whether it lies under a selected
                // entity.
                while (ent != null)
                {
                    if (ent == inSel)
                    {
                        // Pick is inside selection, show menu.
                        popupMenu = createPopupMenu
                                    (picked,
                                     inSel,
                                     new SelectMenuListener
                                     (this,
                                      picked,
                                      inSel,
                                      deleteSelection,
                                      toggleSelection));
                        if (popupMenu != null)
                        {
                            popupMenu.show
                                    (getFrame().getActiveBean().getClientArea(),
                                     (int) pt.x - 5,
                                     (int) pt.y - 5);
                            // Once the menu is shown the click is finished; the selection is left
                            // to the menu listener.
                            return;
                        }
                    }
                    ent = ent.getParent();
                }
            }
        }
        //  If we got this far, we've not seen fit to push a selection menu.
        //  Just do normal selection.
        applySelection(hitEntities, deleteSelection, toggleSelection);

        // Finally, maybe notify listeners of double click attempt:
        if (hitEntities != null && mouseEvent.getClickCount() == 2)
        {
            VueModelEvent vunEvt = new VueModelEvent(VueModelEvent.ONENTIITYDOUBLECLICK,
                                                     MouseToolSelect.this,
                                                     null,
                                                     null);
            getFrame().getVueBroadcaster().notifyListeners(vunEvt);
        }
    }

    /**
     * Applies a selection to the current set of selected entities.
     *
     * @param hitEntities The new selection set for which to apply the selection.
     * @param deleteSelection Whether to add the entities to the current selection.
     * @param toggleSelection Whether to toggle the entities in the current selection.
     */
    private void applySelection(VueEntity[] hitEntities,
                                boolean deleteSelection,
                                boolean toggleSelection)
    {
        //  Check the mode and expand the selection if needed.
        if (getVueBean().getViewer().getViewState() != 0)
            { hitEntities = expandWithCompanions(hitEntities); }

        //  Set the selection.
        VueSelector sel = get3DController().getSelector();
        if (!deleteSelection && !toggleSelection)
        {   //  Set selection
            sel.set(hitEntities);
        }
        else
        {
            int numhit = hitEntities == null ? 0 : hitEntities.length;

            //  Examine the current selection state of all of the selected entities.
            VueEntity[] curSel = sel.get();

            for (int index = 0; index < numhit; index++)
            {
                VueEntity hit = hitEntities[index];
                int nn = curSel == null ? 0 : curSel.length;
                // Searches curSel backwards; nn ends at -1 when the hit is not in the current
                // selection.
                while (nn-- > 0 && curSel[nn] != hit)
                    { }

                // Shift only adds; Ctrl alone toggles, removing entities that were already
                // selected.
                if (nn < 0)
                {
                    //  This guy's not in the current selection set.
                    sel.add(hit);
                }
                else if (!deleteSelection)
                {
                    // Already selected: toggle it off.
                    sel.remove(hit);
                }
            }
        }
    }

    public boolean isMouseActionActivatedTrigger()
    {
        return (false);
    }

    /**
     * Creates a Popup menu used to select another entity from the domain of entities
     * that include the one just clicked and the parent of this one.
     * @param clickedEntity The deep VueEntity that was clicked.
     * @param deepestEntity The Highest VueEntity which is selected & subordinate to our clicked one.
     * @param listener ActionListener used to handle any selections the user makes.
     * @return The popup menu, including MenuItems for entities to select.
     */
    private CPopupMenu createPopupMenu(VueEntity clickedEntity, VueEntity deepestEntity, SelectMenuListener listener)
    {
        CPopupMenu jmenu = null;
        VueEntity vueEnt = clickedEntity;
        int selPosition = 0;
        Vector vueVec = new Vector();

        //  Collect the clicked entity and its parents.
        while (vueEnt != null)
        {
            vueVec.addElement(vueEnt);
            if (vueEnt == deepestEntity)
            {
                // Stores the 1-based position, so the window below is centred one entry past the
                // deepest entity.
                selPosition = vueVec.size();
            }
            vueEnt = vueEnt.getParent();
            // Stops before the controller's own entity, so the open view itself is never listed.
            if (vueEnt == get3DController().getVueEntity())
            {
                break;   // Don't go above open view.
            }
        }

        // A single entity gives no choice, so null is returned and no menu is shown.
        if (vueVec.size() > 1)
        {
            jmenu = GUIFactory.createPopupMenu();
            int min2show = MENU_RANGE / 2;
            // Shows at most MENU_RANGE + 1 entries: with selPosition 7 and 20 entries, items 2 to
            // 12.
            int start = Math.max(0, selPosition - min2show);
            int stop = Math.min(selPosition + min2show + 1, vueVec.size());
            for (int index = start; index < stop; index++)
            {
                vueEnt = (VueEntity) vueVec.elementAt(index);

                //  Create a menu item. Match up the respective item with its
                //  associated entity as an independent property.
                CMenuItem item = GUIFactory.createMenuItem();

                // The entity ID is carried in the item name for the listener to read back.
                item.setName("000" + Integer.toString(vueEnt.getID()));
                item.setText(vueEnt.toString());
                item.addActionListener(listener);

                if (vueEnt == deepestEntity)
                {
                    //  Indicate the currently selected menu entry.
                    Font mif = item.getFont();
                    if (mif == null)
                    {
                        mif = new Font("Dialog", Font.BOLD, 14);
                    }
                    else
                    {
                        mif = new Font(mif.getName(), Font.BOLD, mif.getSize() + 2);
                    }
                    item.setFont(mif);
                }
                jmenu.add(item);
            }
        }
        return jmenu;
    }

    /**
     * For each selected entity, any companions will be selected as well.
     *
     * @param vueEntities
     * @return The entities together with their companion entities.
     */
    private VueEntity[] expandWithCompanions(VueEntity[] vueEntities)
    {
        //  For each selected entity, any companion will be selected as well.
        if (vueEntities != null && vueEntities.length > 0)
        {
            // Room for each entity plus one companion.
            Vector vueVec = new Vector(2 * vueEntities.length);

            for (int index = 0; index < vueEntities.length; index++)
            {
                VueEntity curEnt = vueEntities[index];
                vueVec.addElement(curEnt);

                //  Find the 'companion' (another entity that is 'in compare state' with this one).
                VueEntity companion = findCompanion(curEnt);
                if (companion != null)
                {
                   //  We've found a companion.
                   vueVec.addElement(companion);
                }
            }
            vueEntities = new VueEntity[vueVec.size()];
            vueVec.copyInto(vueEntities);
        }
        return vueEntities;
    }

    private VueEntity findCompanion(VueEntity entity)
    {
        VueEntity companion = null;
        if (entity != null)
        {
            CompareState compState = (CompareState)
                    (entity.getEntityAttributes()
                    .getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE));

            if (compState != null)
            {
                int id2 = compState.getSecondEntityID();
                // The second ID is used unless it is unset or the entity itself; then the first ID
                // is tried.
                if (id2 > 0 && id2 != entity.getID())
                {
                   companion = get3DController().findEntity(id2);
                }
                else
                {
                    //  Try the first entity ID in the compState.
                    int id1 = compState.getFirstEntityID();
                    if (id1 > 0 && id1 != entity.getID())
                    {
                      companion = get3DController().findEntity(id1);
                    }
                }
            }
        }
        return companion;
    }

    static void applySelectionFor(MouseToolSelect tool,
                                  VueEntity[] hitEntities,
                                  boolean deleteSelection,
                                  boolean toggleSelection)
    {
        tool.applySelection(hitEntities, deleteSelection, toggleSelection);
    }

}
