package com.melsanor.mrkaction;

/**
 * Provide generic support for an action related to modifying a markup
 * property. The choices can modify the selection, or can be used to set values
 * for later use.
 *
 */
public abstract class MrkActionModifyProperty extends MrkActionMultiMenu {

    /**
     * True if we apply property changes directly to the selection.
     * "False" means store the property value for later use.
     */
    private boolean applyImmediately = true;

    public MrkActionModifyProperty(String name, String rmbName,
            String baseLabelKeys[]) {
        // This passes no tip keys.
        this(name, rmbName, baseLabelKeys, null);
    }

    public MrkActionModifyProperty(String name, String rmbName,
            String baseLabelKeys[], String baseTipKeys[]) {
        super(name, rmbName, baseLabelKeys, baseTipKeys);
    }

    public MrkActionModifyProperty(String name, String menuName,
            String rmbName, String baseLabelKeys[]) {
        super(name, menuName, rmbName, baseLabelKeys);
    }

    /**
     * To indicate how the choices behave with regard to markup's
     * selection.
     *
     * @return - if this is false, the new value is stored for later use.
     */
    public boolean isApplyImmediately() {
        // The default is true. When it is false, subclasses store the value and leave the
        // selection and the bean spec untouched.
        return applyImmediately;
    }

    /**
     * True if we apply property changes directly to the selection.
     * "False" means store the property value for later use.
     *
     * @param apply - false if we are to store the value for later use.
     */
    public void setApplyImmediately(boolean apply) {
        applyImmediately = apply;
    }
}
