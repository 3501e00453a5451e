/*
 * Forwards every GL event to the listener currently held by the target canvas, so a secondary
 * canvas that shares the target's GL context draws with the target's rendering code. The lookup
 * happens on each event, so a listener set or replaced on the target later is still used. When the
 * target has none, the event is dropped.
 */
package com.melsanor.jvue3d.gl;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

/**
 * A GLEventListener that routes GL events to a GLEventListener provided by the 
 * parent canvas.
 */
class DelegatingGLListener implements GLEventListener{
    private PaintableGLCanvas target;
    private final PaintableGLCanvas owner;

    /**
     * Creates a new instance.
     */
    public DelegatingGLListener(PaintableGLCanvas owner,PaintableGLCanvas target){
        this.owner=owner;
        this.target=target;
    }//DelegatingGLListener
	
	public void init(GLAutoDrawable drawable)
	{
        // Reads the target's listener on every call instead of caching it at construction, so a
        // listener swapped on the target in between receives this event. A null listener makes the
        // call a no-op.
        GLEventListener listener=PaintableGLCanvas.getListener(target);
        if(listener!=null) listener.init(drawable);
	}//init

	public void display(GLAutoDrawable drawable)
	{
        GLEventListener listener=PaintableGLCanvas.getListener(target);
        if(listener!=null) listener.display(drawable);
	}//display

	public void reshape(GLAutoDrawable drawable,int arg1,int arg2,int arg3,int arg4)
	{
        GLEventListener listener=PaintableGLCanvas.getListener(target);
        if(listener!=null) listener.reshape(drawable,arg1,arg2,arg3,arg4);
	}//reshape

	public void displayChanged(GLAutoDrawable drawable,boolean arg1,boolean arg2)
	{
        GLEventListener listener=PaintableGLCanvas.getListener(target);
        if(listener!=null) listener.displayChanged(drawable,arg1,arg2);
	}//displayChanged


}//DelegatingGLListener
