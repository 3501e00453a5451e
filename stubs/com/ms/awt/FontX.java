// Stand-in for com.ms.awt.FontX of the old Microsoft Java VM (no registry serves it): a java.awt.Font
// made from name, style and size. Only the members the program calls.
package com.ms.awt;

import java.awt.Font;

public class FontX extends Font {

    public FontX(String name, int style, int size) {
        super(name, style, size);
    }
}
