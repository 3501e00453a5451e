/*
 * Job that shows the splash panel in a fixed-size dialog owned by the frame's owner window, with
 * the window's close button ignored and the splash listening to window and component events.
 */
package com.melsanor.vueframe;

import com.melsanor.gui.SDialog;
import com.melsanor.job.Job;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.WindowConstants;

class SplashJob extends Job {
  private final VueInternalFrame.Splash splash;

  private final VueInternalFrame frame;

  SplashJob(VueInternalFrame frame, String name, VueInternalFrame.Splash splash) {
    super(name);

    this.frame = frame;

    this.splash = splash;
  }

  public void doWork() {
    SDialog win = new SDialog(frame.getFrame().getOwnerFrame(), frame.getFrame()
        .getLongName());

    win.setLayout(new BorderLayout());
    win.add("Center", splash);
    win.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    win.setResizable(false);
    win.pack();
    win.addWindowListener(splash);
    win.addComponentListener(splash);

    Toolkit toolkit = frame.getToolkit();
    Dimension d = toolkit.getScreenSize();
    Dimension d1 = win.getSize();

    // Centers the dialog after pack so its size is known: a 400x300 dialog on a 1920x1080 screen
    // lands at (760, 390).
    win.setLocation(d.width / 2 - d1.width / 2, d.height / 2 - d1.height / 2);
    win.show();
  }

}
