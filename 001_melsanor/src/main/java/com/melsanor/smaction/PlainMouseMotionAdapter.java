/*
 * Mouse-motion adapter that overrides nothing, so both callbacks do nothing.
 */
package com.melsanor.smaction;

import java.awt.event.MouseMotionAdapter;

class PlainMouseMotionAdapter extends MouseMotionAdapter {

}
