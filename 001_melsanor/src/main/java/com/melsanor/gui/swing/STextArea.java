package com.melsanor.gui.swing;

import com.melsanor.gui.CTextArea;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextListenerAdapter;

import java.awt.event.TextListener;

import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * This non-public class implements the interface <code>CTextArea</code>
 * on top of a Swing <code>JTextArea</code>.
 */

class STextArea extends JTextArea implements CTextArea {
    /**
     * The stored value stays fixed so that serialized instances stay compatible.
     */
    static final long serialVersionUID = -6672813752885836051L;

    /*
     * @see CTextArea#setBorder(CBorder)
     */
    public void setBorder(CBorder border) {
        super.setBorder((Border)border);
    }
    /*
     * @see CTextArea#setAlignment(int)
     */
    public void setAlignment(int align) {

    }

    public void addTextListener( TextListener listener ) {
        // Each call adds a new adapter to the current document; if the document is replaced later,
        // those listeners stay with the old one.
        getDocument().addDocumentListener( new TextListenerAdapter(listener) );
    }
}
