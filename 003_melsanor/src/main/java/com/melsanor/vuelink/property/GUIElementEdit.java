/*
 * A text entry element with hidden and encrypted flags: hidden is fixed at construction, encrypted
 * starts false and may be set later, and the copy constructor carries both flags over.
 */
package com.melsanor.vuelink.property;

public class GUIElementEdit extends GUIElementEditable {

    private static final long serialVersionUID = -6160197812968472238L;

    private boolean hidden = false;
    private boolean encrypted = false;

    /**
     * Encryption is not a constructor argument, so a caller that needs it must call setEncrypted
     * afterwards.
     */
    public GUIElementEdit(String id, String name, String defaultValue, boolean hidden) {
        super(id, name, defaultValue);
        this.hidden = hidden;
    }

    public GUIElementEdit(GUIElementEdit edit) {
        super(edit);
        this.hidden = edit.isHidden();
        // Read through the getter so a copy keeps an encrypted state that was set after
        // construction.
        this.encrypted = edit.isEncrypted();
    }

    @Override
    public Property copy() {
        return new GUIElementEdit(this);
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }
}
