/*
 * An ImageIcon that can be built from a URL, raw image bytes or an Image, and that carries a name
 * through the CImageIcon methods.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CImageIcon;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * SWING implementation of CImageIcon.
 *
 */


class NamedImageIcon extends ImageIcon implements CImageIcon {
    
    NamedImageIcon(URL url) {
        super(url);
    }

    NamedImageIcon(byte[] bytes) {
        super(bytes);
    }

    NamedImageIcon(Image image) {
        super(image);
    }

    /**
     * The name is stored as the icon's description, so setName and setDescription share one value.
     */
    public void setName(String name) {
        super.setDescription(name);
    }

    public String getName() {
        return super.getDescription();
    }
}
