/*
 * A 3D controller whose getModel returns the model passed to its constructor; it also keeps a
 * reference to a parent controller.
 */
package com.melsanor.vuebean;

import com.melsanor.jvue3d.VueModel;

class PageVue3DController extends Vue3DController
{
  private final Vue3DController parent;
  private final VueModel model;

  PageVue3DController(final Vue3DController parent
                     ,final VueBeanController controller
                     ,final VueModel model
                     )
  {
    super(controller);
    this.parent = parent;
    this.model = model;
  }

  protected VueModel getModel()
  {
    return this.model;
  }
}
