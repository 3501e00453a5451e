package com.melsanor.gui.swing;

/* Empty marker class */

class EmptyMarker {
}
