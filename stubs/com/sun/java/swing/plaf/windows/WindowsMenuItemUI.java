// Stand-in for com.sun.java.swing.plaf.windows.WindowsMenuItemUI of the Windows look and feel, which
// the JDK holds only on Windows; it behaves as the basic menu item UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicMenuItemUI;

public class WindowsMenuItemUI extends BasicMenuItemUI
{
}
