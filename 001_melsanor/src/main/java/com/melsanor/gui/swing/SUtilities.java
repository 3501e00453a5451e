package com.melsanor.gui.swing;

import com.melsanor.gui.CUtilities;

/**
 * The Swing side of <code>CUtilities</code>.
 */
class SUtilities implements CUtilities
{
}
