/*
 * Base for markup menu actions. It subscribes to markup events in register and unsubscribes in
 * unregister, offers helpers to read and write the spec of the current selection, and on each mode
 * change enables itself unless the mode is 'N'. Subclasses supply actionPerformed and may override
 * updateData, which runs on selection changes. Localization helpers fall back to the key when no
 * resource is found.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionAbstractMenu;

import java.awt.event.ActionEvent;

public abstract class MrkActionAbstractMenu extends VueActionAbstractMenu implements MarkupEventListener {

    @Override
    public void register() {
        // Subscribes after the superclass registers; unregister removes it after the superclass
        // unregisters.
        super.register();
        this.getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
    }

    @Override
    public void unregister() {
        super.unregister();
        this.getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
    }

    /**
     * Returns the MarkupEntitySpec for the selected entity in the current MarkupBean. If there no entity selected, the
     * default markup spec is returned. Returns null if there is no MarkupBean.
     */
    protected final MarkupEntitySpec getSelectedSpec() {
        final MarkupBean mb = this.getMarkupBean();
        if (mb == null) {
            Messages.debugMsg("no markup bean");
            return null;
        }
        // With no selection the bean's default spec is returned instead.
        final MarkupEntity e = mb.selectionGetEntity();
        MarkupEntitySpec spec = null;
        if (e == null) {
            spec = mb.getMarkupEntitySpec();
        } else {
            spec = mb.getMarkupEntitySpec(e);
        }
        return spec;
    }
    /**
     * Applies the spec to the current selection of the MarkupBean.
     */
    protected final void setSelectedSpec(final MarkupEntitySpec spec) {
        final MarkupBean mb = this.getMarkupBean();
        if (mb == null) {
            Messages.debugMsg("no markup bean");
            return;
        }
        // Does nothing beyond a debug message when there is no bean.
        mb.selectionSetSpec(spec);
    }

    public abstract void actionPerformed(ActionEvent e);

    protected boolean setMarkupListening(final boolean aFlag) {
        // Returns false when listening is requested without a markup bean or any step throws;
        // removal needs no bean.
        try {
            if (aFlag) {
                if (this.getMarkupBean() != null) {
                    this.getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
                } else {
                    return false;
                }
            } else {
                this.getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
            }
        } catch (final Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * 'N' gives false, any other Character true, e.g. 'A' enables; non-Character parameters give
     * false.
     */
    public static final boolean getDefaultEnableValue(final Object parameter) {
        if (parameter instanceof Character) {
            return ((Character) parameter).charValue() != 'N';
        }
        return false;
    }

    /**
     * True only for the Character 'D'.
     */
    static final boolean isDeleteMode(final Object parameter) {
        if (parameter instanceof Character) {
            return ((Character) parameter).charValue() == 'D';
        }
        return false;
    }

    /**
     * Hook called on each selection change; does nothing here.
     */
    public void updateData() {
    }

    public void onMarkupEvent(final MarkupEvent e) {
        if (e.getEvent() == MarkupEvent.ONSELECTIONCHANGED) {
            this.updateData();
        }

        // Both checks run, though an event matches at most one.
        if (e.getEvent() == MarkupEvent.ONMODECHANGED) {
            this.setEnabled(MrkActionAbstractMenu.getDefaultEnableValue(e.getParameter()));
        }
    }

    /** Return localized */
    protected String localize(final String key) {
        // A missing resource falls back to the key itself.
        String res = Resources.loadString(key);
        if (res == null) {
            res = key;
        }
        return res;
    }

    /** Localize all */
    protected String[] localizeAll(final String keys[]) {
        // Null input gives null; otherwise a new array of the same length in the same order.
        if (keys == null) {
            return null;
        }
        final String[] a = new String[keys.length];
        for (int i = 0; i < keys.length; i += 1) {
            a[i] = this.localize(keys[i]);
        }
        return a;
    }

    @Override
    public void viewActivated() {
        // Enabled exactly when a markup bean exists for the activated view.
        if (this.getMarkupBean() != null) {
            this.setEnabled(true);
        } else {
            this.setEnabled(false);
        }
    }
}
