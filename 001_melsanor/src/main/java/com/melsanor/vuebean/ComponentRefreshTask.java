package com.melsanor.vuebean;

import java.awt.Component;

/**
 * Task that sets the given component as client area of the bean.
 */
class ComponentRefreshTask implements Runnable
{
  private final Component component;
  private final VueBean bean;

  ComponentRefreshTask(final VueBean bean, final Component component)
  {
    this.bean = bean;
    this.component = component;
  }

  /**
   * The client area changes when this task runs, not when it is created.
   */
  public void run()
  {
    this.bean.applyClientArea(this.component);
  }
}
