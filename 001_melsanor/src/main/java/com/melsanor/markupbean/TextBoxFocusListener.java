/*
 * Closes the text box's editor as soon as it loses focus; gaining focus does nothing, and the
 * two-argument constructor ignores its adapter.
 */
package com.melsanor.markupbean;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

    class TextBoxFocusListener implements FocusListener {
        private final MarkupTextBox box;

        TextBoxFocusListener(MarkupTextBox box) {
            this.box = box;
        }

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            box.closeEditor();
        }

        TextBoxFocusListener(MarkupTextBox box, FrameResizeAdapter adapter) {
            this(box);
        }
    }
