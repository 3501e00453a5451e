/*
 * Editor pane fixed to RTF content that exposes the document as RTF bytes or as plain text,
 * appends styled text, handles copy and cut, and builds menu items bound to the editor kit's
 * actions. RTF goes in and out through the editor kit chosen by the content type, while setText
 * and append edit the document directly. Menu items find their action by matching the given name
 * against a short form of each action's class name, using an action list that is cached on first
 * use.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.swing.event.TextListenerAdapter;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.border.Border;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class SRTFEditorPane
    extends JEditorPane
    implements CRTFEditorPane, ActionListener
{
    static final long serialVersionUID = -1437496064215629547L;
    
    /**
     * Editor kit actions, fetched on the first lookup and then kept; a later change of editor kit
     * does not show here.
     */
    private Action[] actions = null;

    public SRTFEditorPane()
    {
        super();

        setContentType("text/rtf");
        setAutoscrolls(true);
    }
    
    public void setBorder(CBorder border)
    {
        if (border instanceof Border)
        {
            super.setBorder((Border)border);
        }
    }
    
    public void setScrollBehavior(int scrollBehavior)
    {
        /* Not supported in Swing */
    }
    
    public boolean isScrolled()
    {
        /* Not supported in Swing */
        return false;
    }
    
    public CMenuItem createMenuItem(String name)
    {
        // The name serves as the label, the component name and the action lookup key; when no
        // action matches, null is passed as the listener.
        WindowsMenuItem item = new WindowsMenuItem(name);
        item.setName(name);
        item.addActionListener(findAction(name));
        
        return item;
    }
    
    private void dumpActions()
    {
    	// Prints each action's name and class, which shows the short names that findAction can
    	// match.
    	if (actions == null)
    		actions = this.getEditorKit().getActions();
    	
    	for (int i = 0; i < actions.length; i++)
    		System.out.println(actions[i].getValue(Action.NAME) + "  <<<>>> " + actions[i].getClass().getName());
    }
    
    private Action findAction(String key)
    {
    	if (actions == null)
    		actions = this.getEditorKit().getActions();
    	
    	for (int i = 0; i < actions.length; i++)
    	{
    		String prettyName = actions[i].getClass().getName();
    		// Keeps the text between the last '$' and the last "Action": a class named
    		// Outer$BoldAction gives Bold, which is compared with the key ignoring case.
    		prettyName = prettyName.substring(prettyName.lastIndexOf("$") + 1, prettyName.lastIndexOf("Action"));
    		if (prettyName.equalsIgnoreCase(key))
    			return actions[i];
    	}
    	
    	return null;
    }
    
    public void actionPerformed(ActionEvent e)
    {
    }
    
    public byte[] getRTF()
    {
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

        try
        {
            // Writes the whole document as RTF into memory; on failure the error is logged and
            // whatever bytes were written, possibly none, are returned.
            getEditorKit().write(
                    outBytes,
                    getDocument(),
                    0, 
                    getDocument().getLength());           
        }
        catch (Exception exc)
        {
            Messages.error("Unable to write doc", exc);
        }
        
        return outBytes.toByteArray();
    }
    
    public void setRTF(byte[] rtf)
    {
        String rtfText = "";
        
        if (rtf != null)
        {
            // The bytes are decoded with the platform default charset before the RTF kit parses
            // them; null input clears the document.
            rtfText = new String(rtf);
        }
        
        super.setText(rtfText);        
        
        int docLength = getDocument().getLength();
        
        if (docLength > 0)
        {
            String docText = getText(0, docLength);

            // A trailing newline left after parsing is removed: a text of Hi plus a newline has
            // length 3 and loses the character at index 2.
            if (docText.charAt(docText.length() - 1) == '\n')
            {
                try
                {
                    getDocument().remove(docLength - 1, 1);
                }
                catch (Exception exc)
                {
                    Messages.error("Unable to eliminate the new line character");
                }
            }
        }
    }
    
    /**
     * Replaces the existing content with the new text.
     */
    public void setText(String st)
    {
        // The string is inserted literally with no attributes rather than parsed as RTF as in
        // setRTF; listeners see the removal and the insert as two separate edits.
        try
        {
            getDocument().remove(0, getDocument().getLength());
            getDocument().insertString(
                    0, 
                    st,
                    null);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
    }
    
    public String getText()
    {
        // Integer.MAX_VALUE means up to the end; the two-argument form clamps it to the document
        // length.
        return getText(0, Integer.MAX_VALUE);
    }
    
    public String getText(int inStart, int inLength)
    {
        Document doc = getDocument();
        String text = "";
        
        try
        {
            // Only the length is clamped, not the start: with a 10-character document, (0, MAX)
            // reads all 10 characters, but (4, 10) throws, is logged and yields an empty string.
            if (inLength > doc.getLength())
            {
                inLength = doc.getLength();
            }
            
            text = doc.getText(inStart, inLength);
        }
        catch (Exception exc)
        {
            Messages.error("Bad location exception in getText" , exc);
        }
        
        return text;
    }
    
    public void append(String text)
    {
        
        append(text, getForeground());
    }
    
    public void append(String text, Color color)
    {
        append(text, color, null);
    }
    
    public void append(String text, Color color, Font font)
    {
        Document doc = getDocument();
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        
        // A null color falls back to the foreground, so append(text) and append(text, null) style
        // the text the same way.
        if (color == null)
        {
            color = getForeground();
        }
        
        StyleConstants.setForeground(attributes, color);
        
        // Without a font only the color attribute is set; family, size, italic and bold come only
        // from a given font.
        if (font != null)
        {
            StyleConstants.setFontFamily(attributes, font.getName());
            StyleConstants.setFontSize(attributes, font.getSize());
            StyleConstants.setItalic(attributes, font.isItalic());
            StyleConstants.setBold(attributes, font.isBold());
        }
        
        try
        {
            doc.insertString(doc.getLength(), text, attributes);
            setCaretPosition(doc.getLength());
        }
        catch (Exception exc)
        {
            Messages.error("Exception in apend(...)", exc);
        }
    }

    public void printText()
    {
        new EditorPrinter().print(this);
    }
    
    public void copy()
    {
        try
        {
            // Places the selected text on the system clipboard as a plain string, not as RTF; any
            // failure beeps and is logged.
            getToolkit().getSystemClipboard().setContents(
                    new StringSelection(getSelectedText()), 
                    null);        
        }
        catch( Exception exc )
        {
            getToolkit().beep();
            Messages.error("Exception while copying text to system clipboard.", exc);
        }
    }

    public void cut()
    {
        try
        {
            copy();
            
            // The text is always copied first; it is removed only when the pane is editable and
            // enabled, otherwise a beep sounds and the text stays.
            if (isEditable() && isEnabled())
            {
                replaceSelection("");
            }
            else
            {
                getToolkit().beep();
            }
        }
        catch( Exception exc )
        {
            getToolkit().beep();
            Messages.error("Exception while removing selected text. ", exc);
        }
    }
    
    public void addTextListener(TextListener listener)
    {
        getDocument().addDocumentListener(new TextListenerAdapter(listener)); 
    }
}
