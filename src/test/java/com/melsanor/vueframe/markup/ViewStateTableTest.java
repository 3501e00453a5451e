package com.melsanor.vueframe.markup;

import static org.junit.Assert.assertEquals;

import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState3D;

import java.util.Hashtable;

import org.junit.Test;

/** The view states a markup keeps for its pages, and the node IDs of their 3D modifiers. */
public class ViewStateTableTest {

    private static NodeModifier stateWithModifier(ViewStateTable table, int page, int persistentId) {
        ViewState3D state = new ViewState3D(new PAN_CtlRange(new PAN_CtlPoint(0, 0), new PAN_CtlPoint(10, 10)));
        state.setPage(page);
        // The ID starts at -1; the test expects the ID map to set it.
        NodeModifier modifier = new NodeModifier(-1);
        modifier.setPersistentID(persistentId);
        state.setModifiers(new NodeModifier[] {modifier});
        table.addState(state);
        return modifier;
    }

    @Test
    public void idMapReachesThePageStatesBehindAnotherPagesState() {
        ViewStateTable table = new ViewStateTable();
        // Both pages' modifiers share persistent ID 5, and page 1's state is added first.
        stateWithModifier(table, 1, 5);
        NodeModifier onPage2 = stateWithModifier(table, 2, 5);

        Hashtable map = new Hashtable();
        map.put(Integer.valueOf(5), Integer.valueOf(42));
        table.putIdMap(2, map);

        // Persistent ID 5 maps to 42 through page 2's map, so the modifier on page 2 gets 42
        // despite page 1's state standing before it.
        assertEquals(42, onPage2.getID());
    }
}
