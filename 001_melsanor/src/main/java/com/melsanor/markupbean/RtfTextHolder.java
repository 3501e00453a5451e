/*
 * Wraps a single-style text pane to convert between RTF bytes and a font plus plain text. loadRtf
 * parses the RTF and caches getFont(0) and the text, setFontAndText writes back into the pane, and
 * getRtf serializes the pane.
 */
package com.melsanor.markupbean;

import com.melsanor.graphics2d.CFont;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.GUIFactory;

import java.awt.Color;

class RtfTextHolder {
    private CTextPane textPane = null;
    private CFont font = null;
    private String text = null;

    public RtfTextHolder() {
        textPane = GUIFactory.createTextPane();
        textPane.setOneStyleEnabled();
    }

    public RtfTextHolder(byte[] rtf) {
        this();
        loadRtf(rtf);
    }

    public void loadRtf(byte[] rtf) {
        textPane.setRTF(rtf);
        font = textPane.getFont(0);
        text = textPane.getText();
    }

    public CFont getFont() {
        return font;
    }

    public String getText() {
        return text;
    }

    /**
     * Updates only the pane; getFont and getText keep returning what the last loadRtf cached.
     */
    public void setFontAndText(CFont font, String value) {
        textPane.setTextProperties(font, Color.BLACK);
        textPane.setText(value);
    }

    public byte[] getRtf() {
        return textPane.getRTF();
    }
}
