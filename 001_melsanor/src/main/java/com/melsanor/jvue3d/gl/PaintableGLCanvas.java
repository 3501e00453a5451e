package com.melsanor.jvue3d.gl;

import com.melsanor.core.RenderOptions;
import com.melsanor.util.Painter;

import java.awt.Component;
import java.awt.Graphics;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLEventListener;

/**
 * This implementation of AWT GLCanvas supports painting by external clients.
 */
public class PaintableGLCanvas extends GLCanvas implements RenderOptionsProvider{
    private GLEventListener listener=null;
    private Painter painter;
	private boolean contextLost=false;
    
    public PaintableGLCanvas(){
		this(null,null);
    }//PaintableGLCanvas
    
    /**
     * Creates a new instance.
     * @param parent reference to another canvas from which this canvas will 
     * 	share a GLContext (or {@code null})
     */
    public PaintableGLCanvas(Component parent,Painter painter){
        // A non-null parent must be a GLAutoDrawable or the cast fails; its context is passed in
        // so the two canvases share GL resources.
        super(null,null,(parent!=null)? ((GLAutoDrawable)parent).getContext():null,null);
        this.painter=painter;
		// Only a PaintableGLCanvas parent gets delegation, so its listener draws into this canvas
		// too.
		if(parent instanceof PaintableGLCanvas) 
			this.addGLEventListener(new DelegatingGLListener(this,(PaintableGLCanvas)parent));
    }//PaintableGLCanvas

	public void addNotify(){
		super.addNotify();
		// After a remove/add cycle the drawable is unrealized here; paintCanvas realizes it again
		// before the next GL paint.
		if(this.contextLost){
			GLContext context=this.getContext();
			context.getGLDrawable().setRealized(false);
		}
	}//addNotify

	public void removeNotify(){
		super.removeNotify();
		this.contextLost=true;
	}//removeNotify

	public void paint(Graphics g){
        if(this.painter!=null){
            // The clip is reset and postPaint runs even if painting throws, so the painter's hooks
            // always come in pairs.
            try{this.painter.prePaint(g); this.paintCanvas(g);
        }finally{g.setClip(null); this.painter.postPaint(g);} }
        else this.paintCanvas(g);
    }//paint

    private void paintCanvas(Graphics g){
        // Without a listener there is no GL rendering, so the background is filled instead to
        // avoid leaving garbage on screen.
        if(this.listener!=null){
            // If the GL context is lost, we must regain it manually...
            if(this.contextLost==true){
                this.contextLost=false;
                this.getContext().getGLDrawable().setRealized(true);
            }
            super.paint(g);
        }else{
            g.setColor(this.getBackground());
            g.fillRect(0,0,this.getWidth(),this.getHeight());
        }
    }//paintCanvas

    /**
     * Get the current RenderOptions associated with this painter or null if none
     * is set.
     */
    public RenderOptions getRenderOptions(){
        return (this.painter!=null)? this.painter.getRenderOptions():null;
    }//getRenderOptions

    public void addGLEventListener(GLEventListener listener){
        // Keeps at most one listener of ours: the previous one is removed before the new one is
        // added.
        this.removeGLEventListener(this.listener);
        super.addGLEventListener(listener);
        this.listener=listener;
    }//addGLEventListener

    public void removeGLEventListener(GLEventListener listener){
        if(listener!=null){
            if(this.listener==listener) this.listener=null;
            super.removeGLEventListener(listener);
        }
    }//removeGLEventListener

	/**
	 * Package access, used by DelegatingGLListener to read the parent's current listener.
	 */
	static GLEventListener getListener(PaintableGLCanvas canvas){
		return canvas.listener;
	}




}//PaintableGLCanvas
