// Stand-in for com.sun.java.swing.plaf.windows.WindowsCheckBoxMenuItemUI of the Windows look and
// feel, which the JDK holds only on Windows; it behaves as the basic check box menu item UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

public class WindowsCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI
{
}
