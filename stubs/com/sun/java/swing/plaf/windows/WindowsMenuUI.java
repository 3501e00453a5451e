// Stand-in for com.sun.java.swing.plaf.windows.WindowsMenuUI of the Windows look and feel, which the
// JDK holds only on Windows; it behaves as the basic menu UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicMenuUI;

public class WindowsMenuUI extends BasicMenuUI
{
}
