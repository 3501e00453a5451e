/*
 * Carries the state that drawing code needs for one render pass. This includes the GL context,
 * draw state, display-list pool and render options, plus mutable selection and highlight flags, a
 * node strategy, and colour and alpha overrides. The tesselator, helper visitor and scratch point
 * array are created on first request and then reused. A tesselator is discarded only through
 * releaseTesselator, which destroys it.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.RenderOptions;
import com.melsanor.geom3d.pmi.PrimitiveFactory;
import com.melsanor.jvue3d.strategy.NodeCondition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;

/**
 * A helper class that wraps all graphics-context related objects and options.
 */
public class RenderContext{
    private DisplayListPool displayListPool=null;
    private TesselatorImpl tesselator=null;
    private PMIRenderVisitor helper=null;
    private PrimitiveFactory modelHelper=new PrimitiveFactory();
    /**
     * A scratch buffer shared by all callers of getPoints. Its contents are overwritten by whoever
     * requests it next.
     */
    private PAN_CtlPoint[] points=null;
    private GLContext glContext;
	private RenderContext2 drawState;
    private RenderOptions renderOptions;
    private boolean selected=false;
    private boolean highlighted=false;
    private NodeCondition strategy=null;
    private Color color=null;
    /**
     * Boxed so that null can mean that no alpha has been set.
     */
    private Double alpha=null;
    /**
     * Returned directly by getItems, so callers add to and read this same list.
     */
    private ArrayList items=new ArrayList();

    /**
     * Creates a new instance.
     */
    public RenderContext(GLContext glContext,RenderContext2 drawState,DisplayListPool displayListPool,
	  RenderOptions options)
	{
        this.glContext=glContext;
		this.drawState=drawState;
        this.displayListPool=displayListPool;
        this.renderOptions=options;
    }//RenderContext

	public RenderContext2 getDrawState(){
		return this.drawState;
	}//getDrawState

    public DisplayListPool getDisplayListPool(){
        return this.displayListPool;
    }//getDisplayListPool

    public List getItems(){
        return items;
    }//getItems

    public void setDisplayListPool(DisplayListPool r){
        this.displayListPool=r;
    }//setDisplayListPool

    public TesselatorImpl getTesselator()throws InstantiationException{
        // The tesselator is created lazily on first use; releaseTesselator destroys it and clears
        // the reference, so a later get creates a new instance.
        if(this.tesselator==null) this.tesselator=new TesselatorImpl();
        return this.tesselator;
    }//getTesselator

    public PrimitiveFactory getModelHelper(){
        return this.modelHelper;
    }//getModelHelper
	
	/**
	 * After release, the next getTesselator builds a new instance. A second release in a row does
	 * nothing because the field is already null.
	 */
	public void releaseTesselator(){
		if(this.tesselator!=null){ this.tesselator.destroy(); this.tesselator=null; }
	}//releaseTesselator

	/**
	 * The array only grows, and a shorter request returns the existing array. For example, after
	 * getPoints(4), a call to getPoints(2) returns the same length-4 array with its old values. A
	 * call to getPoints(8) replaces it with eight fresh points. The result may be longer than
	 * size, so callers should loop to size, not to length.
	 */
	public PAN_CtlPoint[] getPoints(int size){
		if(this.points==null||this.points.length<size){
			this.points=new PAN_CtlPoint[size];
        	for(int i=0;i<size;i++) this.points[i]=new PAN_CtlPoint();
		}
		return this.points;
    }//getPoints

    public GLContext getGLContext(){
        return this.glContext;
    }//getGLContext

    GL getGL(){
        // With no context this returns null rather than throwing, so callers must check the
        // result.
        return (this.glContext==null)? null:this.glContext.getGL();
    }//getGL

    public void setSelected(boolean selected){
        this.selected=selected;
    }//setSelected

    public boolean isSelected(){
        return this.selected;
    }//isSelected

    public void setHighlighted(boolean highlight){
        this.highlighted=highlight;
    }//setHighlighted

    public boolean isHighlighted(){
        return this.highlighted;
    }//isHighlighted
    
    public RenderOptions getRenderOptions(){
        return this.renderOptions;
    }//getRenderOptions

    public void setStrategy(NodeCondition strategy){
        this.strategy=strategy;
    }//setStrategy

    public NodeCondition getStrategy(){
        return this.strategy;
    }//getStrategy

	public void setColor(Color color){
		this.color=color;
	}//setColor

	public Color getColor(){
		return this.color;
	}//getColor

	public void setAlpha(Double alpha){
		this.alpha=alpha;
	}//setAlpha

	public Double getAlpha(){
		return this.alpha;
	}//getAlpha

    /**
     * Returns the lazily created helper visitor for this context.
     */
    public PMIRenderVisitor getHelper(){
        // Created with true on the first call. The same instance is returned on each later call.
        if(this.helper==null) this.helper=new PMIRenderVisitor(true);
        return this.helper;
    }//getHelper




}//RenderContext
