package com.melsanor.vueframe.markup;

import static org.junit.Assert.assertEquals;

import com.melsanor.core.DocID;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState3D;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.smaction.dialogs.Model3DDialogsTest;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vueframe.VueFrame;

import java.awt.EventQueue;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The view states a markup keeps for its pages, and the node IDs of their 3D modifiers. */
public class ViewStateTableTest {

    private static NodeModifier stateWithModifier(ViewStateTable table, int page, int persistentId) {
        ViewState3D state = new ViewState3D(new PAN_CtlRange(new PAN_CtlPoint(0, 0), new PAN_CtlPoint(10, 10)));
        state.setPage(page);
        NodeModifier modifier = new NodeModifier(-1);
        modifier.setPersistentID(persistentId);
        state.setModifiers(new NodeModifier[] {modifier});
        table.addState(state);
        return modifier;
    }

    @Test
    public void idMapReachesThePageStatesBehindAnotherPagesState() {
        ViewStateTable table = new ViewStateTable();
        stateWithModifier(table, 1, 5);
        NodeModifier onPage2 = stateWithModifier(table, 2, 5);

        Hashtable map = new Hashtable();
        map.put(Integer.valueOf(5), Integer.valueOf(42));
        table.putIdMap(2, map);

        assertEquals(42, onPage2.getID());
    }

    /**
     * A model imported on the 3D page of samples/bodies.mesh (root, then parts 4, 5, 6 each with
     * its body: persistent ids 0 to 6 in preorder) is recorded in the tracked markup's table with
     * its persistent id, though the table had no id maps yet.
     */
    @Test
    public void importedModelIsRecordedWithItsPersistentId() throws Exception {
        Model3DDialogsTest.start();
        VueFrame frame = Model3DDialogsTest.frame;
        Vue3DController model = Model3DDialogsTest.model;
        try {
            ViewStateSerializer serializer = new ViewStateSerializer(frame);
            Markup markup = new MarkupBean(frame, "guest").createMarkup();
            ViewStateTable table = new ViewStateTable();
            markup.setUserData("ViewState", table);
            serializer.onMarkupEvent(new MarkupEvent(this, MarkupEvent.ONCREATEMARKUP, markup));

            VueEntity third = model.getVueEntity().getChildren()[2];
            PAN_CtlImportFile file = new PAN_CtlImportFile(new DocID("cube.mesh"));
            file.setID(third.getID());
            Vector imports = new Vector();
            imports.addElement(file);
            model.getVueEntity().getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS, imports);
            // the model event reaches the serializer on the event thread
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            assertEquals(5, table.getImportedFiles(frame.getActiveBean().getPage())[0].getID());
        } finally {
            Model3DDialogsTest.stop();
        }
    }
}
