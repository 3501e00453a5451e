/*
 * Flips the performer's page through a flip code from 0 to 3; flipCodeName names 1 FLIPX, 2 FLIPY,
 * 3 FLIPXY and anything else FLIPNONE. transform reads the current code, toggles one axis and
 * writes the code back. resetTransform and disableTransformation both return the code to 0.
 */
package com.melsanor.vueaction;

public class VueActionViewFlip
    extends VueActionViewTransform
{
    // Private variables for configuration
    private static final String flipMenuKey = "VIEW_FLIP";
    private static final String[] flipLabels = { "Horizontal", "Vertical" };
    private static final String flipMenuKeys[] =    // keys in the resource file
        {
            "VIEW_FLIP_HORIZONTAL",    // page flip horizontal
            "VIEW_FLIP_VERTICAL",      // page flip vertical
        };
    private static final int horizontalIndex = 0;
    private static final int verticalIndex = 1;

    public  VueActionViewFlip()
    {
        super(VueActionViewFlip.flipMenuKey, VueActionViewFlip.flipMenuKeys, VueActionViewFlip.flipLabels);
        this.setToolBarButtonMenuView();
    }


    protected void
    transform(int choice)
    {
        // The horizontal choice toggles the X part and any other choice toggles the Y part,
        // leaving the other axis intact. For example, FLIPY (2) flipped horizontally becomes
        // FLIPXY (3). Codes outside 1 to 3 are treated as 0.
        int currentFlip = this.getPerformer().getFlip();
        int newFlip = currentFlip;

        switch (choice)
        {
        case VueActionViewFlip.horizontalIndex:
            switch (currentFlip)
            {
            case 1:
                newFlip = 0;
                break;
            case 2:
                newFlip = 3;
                break;
            case 3:
                newFlip = 2;
                break;
            default:
                newFlip = 1;
                break;
            }
            break;
        default:
            switch (currentFlip)
            {
            case 1:
                newFlip = 3;
                break;
            case 2:
                newFlip = 0;
                break;
            case 3:
                newFlip = 1;
                break;
            default:
                newFlip = 2;
                break;
            }
            break;
        }
        this.getPerformer().setFlip(newFlip);
    }

    /**
     * Since nothing is saved, resetting only sets code 0 through disableTransformation.
     */
    protected void
    resetTransform()
    {
        // flip has no user-persistent state
        this.disableTransformation();
    }

    protected void
    disableTransformation()
    {
        this.getPerformer().setFlip(0);
    }

    /**
     * Uses the same default as transform, so any code outside 1 to 3 is named FLIPNONE.
     */
    static String
    flipCodeName(int flip)
    {
        // returns a string showing what flipping effect the flip code specifies
        String result = "FLIPNONE";
        switch (flip)
        {
        case 1:
            result = "FLIPX";
            break;
        case 2:
            result = "FLIPY";
            break;
        case 3:
            result = "FLIPXY";
            break;
        default:
            break;
        }
        return result;
    }
}
