/*
 * Mouse adapter that overrides nothing, so every callback does nothing.
 */
package com.melsanor.smaction;

import java.awt.event.MouseAdapter;

class PlainMouseAdapter extends MouseAdapter {

}
