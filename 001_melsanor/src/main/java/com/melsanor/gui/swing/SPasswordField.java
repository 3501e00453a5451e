/*
 * Password field that accepts borders through CPasswordField and reports text changes to AWT
 * TextListeners; append leaves the text as it is.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextListenerAdapter;

import java.awt.event.TextListener;

import javax.swing.JPasswordField;
import javax.swing.border.Border;

public class SPasswordField
    extends JPasswordField
    implements CPasswordField
{
    static final long serialVersionUID = 6373905113372576525L;

    public SPasswordField(String text)
    {
        super(text);
    }
    
    public void setBorder(CBorder border)
    {
        super.setBorder((Border)border);
    }
    
    public void addTextListener(TextListener listener)
    {
        // The listener is fed from document events through an adapter, and each call adds a new
        // adapter.
        getDocument().addDocumentListener(new TextListenerAdapter(listener));
    }
    
    public void append(String text)
    {
        /* Nothing we can do here */
    }
}
