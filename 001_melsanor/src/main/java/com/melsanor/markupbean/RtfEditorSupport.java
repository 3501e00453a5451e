/*
 * Reports whether an RTF editor class has been registered and whether that class can actually
 * build a pane through its static factory method.
 */
package com.melsanor.markupbean;

import java.lang.reflect.Method;

public class RtfEditorSupport {
    private static final String RTF_EDITOR_METHOD = "createRTFEditorPane";

    public static Class editorClass = null;

    public static final boolean isRtfEditorAvailable() {
        if (editorClass == null) {
            return false;
        }

        // the editor is available only if its factory method creates a pane
        try {
            Method method = editorClass.getMethod(RTF_EDITOR_METHOD);

            // Null receiver means the method must be static; an instance method, a missing method
            // or a failing factory throws, and the catch below turns that into false.
            Object test = method.invoke(null);

            if (test == null) {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    public static final void setEditorClass(Class editorClass) {
        RtfEditorSupport.editorClass = editorClass;
    }
}
