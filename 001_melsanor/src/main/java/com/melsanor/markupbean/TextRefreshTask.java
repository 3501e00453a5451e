/*
 * Runnable that calls selectionHandleMouse with a null point on the given text entity's bean.
 */
package com.melsanor.markupbean;

import java.awt.Point;

class TextRefreshTask implements Runnable {
    private final Markup3DText text;

    TextRefreshTask(Markup3DText text) {
        this.text = text;
    }

    public void run() {
        this.text.getMarkupBean().selectionHandleMouse((Point)null);
    }
}
