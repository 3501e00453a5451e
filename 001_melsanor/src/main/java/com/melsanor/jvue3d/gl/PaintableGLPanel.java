/*
 * A GLJPanel whose painting can be wrapped by a Painter and, when built with a parent panel,
 * handed off to that parent. paintComponent calls prePaint, then paintWithOptions on the parent or
 * on itself, then postPaint in a finally. paintWithOptions publishes the given options in
 * currentOptions only while GLJPanel paints, so getRenderOptions on the rendering panel reports
 * the calling panel's options during that paint. Each panel tracks at most one listener of its
 * own.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.RenderOptions;
import com.melsanor.util.Painter;

import java.awt.Component;
import java.awt.Graphics;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLJPanel;

/**
 * This implementation of AWT GLJPanel supports painting by external clients.
 */
public class PaintableGLPanel extends GLJPanel implements RenderOptionsProvider{
    private GLEventListener listener=null;
    private Painter painter;
    private PaintableGLPanel parentPanel;
	private RenderOptions currentOptions=null;
	private static final GLCapabilities capabilities=new GLCapabilities();
	static{
		// The property is read once at class load and applies to every panel. If it is absent, 8
		// stencil bits are requested. If it is unparseable, -1 makes the check below skip
		// setStencilBits, leaving the capability default.
		String s=System.getProperty("gl.stencilBits");
		int stencilBits=8;
		if(s!=null) try{stencilBits=Integer.parseInt(s);}catch(NumberFormatException nfe){stencilBits=-1;}
		if(stencilBits>-1) capabilities.setStencilBits(stencilBits);
	}

    public PaintableGLPanel(){
		this(null,null);
    }//PaintableGLPanel
    
    /**
     * Creates a new instance.
     * @param parent reference to another panel from which this panel will 
     * 	share its listener (or {@code null})
     */
    public PaintableGLPanel(Component parent,Painter painter){
        super(capabilities,null,null);
        this.painter=painter;
		if(parent instanceof PaintableGLPanel){
			this.parentPanel=(PaintableGLPanel)parent;
			// Takes a snapshot of the parent's listener as it is at construction. A listener added
			// to the parent later is not copied here.
			this.listener=this.parentPanel.listener;
		}
		this.addMouseListener(new FocusOnPressListener(this));
    }//PaintableGLPanel

	protected void paintComponent(Graphics g){
        if(this.painter!=null){
            try{painter.prePaint(g); 
				// With a parent, the parent's GL rendering is painted into this panel's Graphics.
				// This panel's options are passed along so that code querying the parent sees them
				// for the duration of the paint.
				if(this.parentPanel!=null) parentPanel.paintWithOptions(g,this.getRenderOptions());
				else this.paintWithOptions(g,null);
			}finally{painter.postPaint(g);} }
        else if(this.parentPanel!=null) parentPanel.paintWithOptions(g,this.getRenderOptions());
        else this.paintWithOptions(g,null);
    }//paintComponent

	private void paintWithOptions(Graphics g,RenderOptions opt){
        if(this.listener!=null){
            // The options are set before painting and cleared in the finally, even if painting
            // throws. A null opt makes getRenderOptions fall back to the painter's options.
            currentOptions=opt;
            try{super.paintComponent(g);}
            finally{currentOptions=null;}
		}else{
            // With no listener there is nothing to render through GL, so the area is filled with
            // the background colour.
            g.setColor(this.getBackground());
            g.fillRect(0,0,this.getWidth(),this.getHeight());
        }
	}//paintWithOptions

    /**
     * Get the current RenderOptions associated with this painter or null if none
     * is set.
     */
    public RenderOptions getRenderOptions(){
		// The options for the paint in progress take precedence. Otherwise the painter's options
		// are used, and with no painter the result is null.
		RenderOptions options=currentOptions;
		if(options==null&&this.painter!=null) options=painter.getRenderOptions();
        return options;
    }//getRenderOptions

    public void addGLEventListener(GLEventListener listener){
        // The previous listener is removed first so only one is registered. On the first add the
        // field is null, and removeGLEventListener ignores null.
        this.removeGLEventListener(this.listener);
        super.addGLEventListener(listener);
        this.listener=listener;
    }//addGLEventListener

    public void removeGLEventListener(GLEventListener listener){
        if(listener!=null){
            // The field is cleared only when the removed listener is the tracked one. Any other
            // non-null listener is still passed to the superclass.
            if(this.listener==listener) this.listener=null;
            super.removeGLEventListener(listener);
        }
    }//removeGLEventListener


}//PaintableGLPanel
