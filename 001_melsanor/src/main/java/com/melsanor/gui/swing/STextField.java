package com.melsanor.gui.swing;

import com.melsanor.gui.CTextField;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextListenerAdapter;

import java.awt.event.TextListener;

import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * This non-public class implements the interface <code>CTextField</code>
 * on top of a Swing <code>JTextField</code>.
 */
class STextField extends JTextField implements CTextField {
    static final long serialVersionUID = 5245315177938231215L;
    /**
     * Package-private constructors, so instances come only from inside this package.
     */
    STextField() {}
    STextField(String text) {super(text);}
    /*
     * @see CTextField#setBorder(CBorder)
     */
    public void setBorder(CBorder border) {
        super.setBorder((Border)border);
    }
    /**
     * Add a <code>TextListener</code> that is notified of document changes.
     *
     * @param listener TextListener
     * @see TextListener
     */
    public void addTextListener( TextListener listener) {
        // Listeners are bound to the current document; a document installed later will not notify
        // them.
        getDocument().addDocumentListener( new TextListenerAdapter(listener) );
    }
    /**
     * Does nothing; text passed here never reaches the field, unlike JTextArea.append.
     */
    public void append( String text ) {
    }
}
