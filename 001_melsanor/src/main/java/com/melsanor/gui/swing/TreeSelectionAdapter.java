/*
 * Forwards each tree selection event, unchanged, to the CListSelectionListener given at
 * construction, so that listener receives Swing's TreeSelectionEvent itself; the ExpandingTree is
 * kept alongside it.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.event.CListSelectionListener;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/* Wrapper class of selection listener, for posting to external table / tree*/

class TreeSelectionAdapter implements TreeSelectionListener {

    private final CListSelectionListener listener;
    private final ExpandingTree tree;

    TreeSelectionAdapter(ExpandingTree extree, CListSelectionListener listen) {
        tree = extree;
        listener = listen;
    }

    public void valueChanged(TreeSelectionEvent tse) {
        listener.valueChanged(tse);
    }
}
