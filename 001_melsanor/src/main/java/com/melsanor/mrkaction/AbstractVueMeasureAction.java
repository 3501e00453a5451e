/*
 * Base for measuring actions in the 3D view: it adds view and markup listening to the markup
 * action and shares one static ray-trace point container among all instances, handing it to the
 * bean as the "RayTrace" property whenever a context is added with a bean present. An optional
 * measure dialog is drawn on each view refresh and closed when the action is unregistered, when a
 * conflicting operation is invoked or performing, and when markup mode is exited.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.PointContainer;
import com.melsanor.smaction.dialogs.SMVueMeasureDialog;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Graphics;

public abstract class AbstractVueMeasureAction extends AbstractMarkupAction
{
    /**
     * Static, so the first instance that adds a context with a bean creates it and every later
     * instance reuses the same object.
     */
    protected static PointContainer rayTrace = null;
    protected SMVueMeasureDialog measureDialog = null;

    public AbstractVueMeasureAction(String resourceName)
    {
        super(resourceName);
        this.setViewListener(true);
        this.setMarkupListener(true);
    }

    public void unregister()
    {
        super.unregister();
        this.closeDialog();
    }

    public void addViewToContext(Object context, String actionCommand)
    {
        super.addViewToContext(context, actionCommand);

        if (this.getMarkupBean() != null)
        {
            if (rayTrace == null)
            {
                this.createRayTrace();
            }

            this.getMarkupBean().setProperty("RayTrace", rayTrace);
        }
    }

    protected SMVueMeasureDialog getMeasureDialog()
    {
        return this.measureDialog;
    }

    /**
     * Clears the reference so later refreshes and closeDialog calls skip the closed dialog.
     */
    protected void onDialogClosing()
    {
        this.measureDialog = null;
    }

    protected void closeDialog()
    {
        if (this.measureDialog != null)
        {
            this.measureDialog.close();
        }
    }

    public void onViewEvent(VueEvent viewEvent)
    {
        switch (viewEvent.getEvent())
        {
            case VueEvent.ONREFRESHED:

                // Draws only while the dialog is showing and the refresh carries a Graphics; all
                // other event kinds go to the superclass.
                if (this.getMeasureDialog() != null && this.getMeasureDialog().isShowing() && viewEvent.getParameter() instanceof Graphics)
                {
                    this.getMeasureDialog().draw((Graphics) viewEvent.getParameter());
                }

                break;
            default:
                super.onViewEvent(viewEvent);
        }
    }

    protected void onConflictOpInvoked(int op)
    {
        this.closeDialog();
    }

    protected void onConflictOpPerforming(int op)
    {
        this.closeDialog();
    }

    public void onMarkupEvent(VueEvent markupEvent)
    {
        if (markupEvent.getEvent() == VueEvent.ONEXITMARKUPMODE)
        {
            this.closeDialog();
        }

        super.onMarkupEvent(markupEvent);
    }
    
    /**
     * Subclasses may override this to install a different handler; it only runs while the shared
     * field is still null.
     */
    protected void createRayTrace()
    {
        rayTrace = new RayTraceHandler(this);
    }

    private Vue3DController getVue3DController()
    {
        return this.getFrame().getActiveBean().getController().get3DController();
    }
    
    /* package */static Vue3DController getController4(AbstractVueMeasureAction that)
    {
        return that.getVue3DController();
    }

}
