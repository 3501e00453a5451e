// Stand-in for com.sun.java.swing.plaf.windows.WindowsToolBarUI of the Windows look and feel, which
// the JDK holds only on Windows; it behaves as the basic tool bar UI.
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicToolBarUI;

public class WindowsToolBarUI extends BasicToolBarUI
{
}
