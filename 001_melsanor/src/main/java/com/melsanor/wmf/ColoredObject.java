/*
 * Gives drawing objects a mutable color, black until a constructor or setColor supplies another.
 */
package com.melsanor.wmf;

import java.awt.Color;

class ColoredObject extends WmfBase {
    private Color color = Color.black;

    public ColoredObject() {
    }

    public ColoredObject(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public String toString() {
        return "color = " + color;
    }
}
