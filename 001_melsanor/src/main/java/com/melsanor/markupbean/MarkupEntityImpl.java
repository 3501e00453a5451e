package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.ViewState;
import com.melsanor.graphics.TransformUtil2;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.convert.GenericAttribute;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
  * The <code>MarkupEntityImpl</code> class is the
  * implementation of <code>MarkupEntity</code>. 
  * <P>
  * The <code>MarkupEntityImpl</code> class allows you to
  * create custom markup in Java.
  * You need an instance of <code>MarkupEntitySpec</code> 
  * for each 
  * <code>MarkupEntityImpl</code> that describes its 
  * the <code>MarkupEntityImpl</code> class name and the attributes used to draw it.
  * <P>
  * @see MarkupEntitySpec
  * @see MarkupEntity
  */

public class MarkupEntityImpl implements MarkupEntity, Undoable {





	
	public static final double ONE_VALUE = 1;
	public static final double TWO_VALUE = 2;
	public static final double BORDER_SIZE = 9;

	public static final Color DEFAULT_COLOR = Color.white;

	public static final long NO_ID=-1;



	private static long minEntityID = 0;
	private static long nextEntityID = 0;




	/**
	 * INVERSE_COLOR is the bitwise complement of DEFAULT_COLOR's RGB value.
	 */
	private static final Color INVERSE_COLOR = new Color(~DEFAULT_COLOR.getRGB());



	// Entity properties
	private UDEDesigner udeDesigner = null;
	private long entityID = NO_ID;
	protected MarkupEntitySpec spec = null;
	private boolean selected = false;
	private boolean selectable = true;
	private boolean visible = true;
	private boolean hidden = false;
	private Vector children = null;
	private double rotationAngle =0;
	private String authorName = null;
	private long modificationDate = System.currentTimeMillis();
	private boolean readConverted = false;
	private boolean updatePending = false;
	private String sessionInfo = null;
	private ViewState viewState = null;
	private Vector genericAttributes = new Vector();
	private Hashtable userData = new Hashtable();






	/** 
	 * The <code>MarkupEntityImpl</code> constructor creates a minimal 
	 * implementation.
	 *
	 */
	public MarkupEntityImpl()
	{
	}





	/** 
	 * Copy Constructor using <code>MarkupEntityImpl</code> as source.
	 * <P>
	 * @param srcEnt	source MarkupEntityImpl.
	 */
	public MarkupEntityImpl(MarkupEntityImpl srcEnt)
	{
	MarkupEntityImpl childCpy;
	String key;
	Object data;

		// Copy MarkupEntitySpec
		spec = new MarkupEntitySpec(srcEnt.getEntitySpec());
			
		// Copy UDEDesigner
		UDEDesigner srcDesigner = srcEnt.getUDEDesigner();
		if (srcDesigner != null) {
			udeDesigner = srcDesigner.copyEntity();	
		}	

		// Copy other stuff	
		setEntityID(srcEnt.getEntityID());	
		setSelected(srcEnt.isSelected());
		setSelectable(srcEnt.isSelectable());
		setVisible(srcEnt.isVisible());
		setRotationAngle(srcEnt.getRotationAngle());
		setGenericAttributes(srcEnt.getGenericAttributes());
		setAuthorName(srcEnt.getAuthorName());
	
		// Copy children
		children = null;		
		for (int j=0; j < srcEnt.getChildCount(); j++)
		{
			childCpy = srcEnt.getChildImpl(j).copyEntity();
			addChild(childCpy);
		}
		// The spec's child array is refreshed after the copies are added, so it refers to the new
		// children, not the source's.
		spec.setChildren(getChildrenArray());

		// Copy user data
		Enumeration enm = srcEnt.userData.keys();	
		while(enm.hasMoreElements()) {
			key = (String)enm.nextElement();
			data = srcEnt.userData.get(key);
			// Null values are skipped. The byte arrays themselves are shared with the source, not
			// duplicated.
			if (data != null) {
				userData.put(key,data);
			}
		}

	}













	// ***************************************************************
	// ENTITY ID METHODS
	// ***************************************************************




	/**
	 * Set minimum allowable entity ID.
	 * <P>
	 * Note: This will affect newly created entities only.
	 * @param id A unique entity ID.
	 */
	public static void setMinEntityID(long id) 
	{
		// The minimum can only go up. Raising it also resets the counter to the new minimum. Lower
		// values are ignored, so IDs already handed out are not issued again.
		if (id > minEntityID) 
		{
			minEntityID = id;
			nextEntityID = id;
		}
	}





	/**
	 * Get minimum allowable entity ID.
	 * @return the minimum allowable entity ID
	 */
	public static long getMinEntityID() 
	{
		return minEntityID;
	}





	/**
	 * Generate a unique entity ID.
	 * @return A unique entity ID.
	 */
	public static synchronized long generateID() 
	{
		return nextEntityID++;
	}
	




	/**
	 * Create an ID for this entity and all its children.
	 * Will be done only if no ID has already been set.
	 */
	public void checkEntityID() 
	{
		// An existing ID is kept. Only unset entities (NO_ID) get a new one, and children are
		// visited even when the parent already has an ID.
		if (entityID == NO_ID) 
		{
			setEntityID(generateID());
		}
		if (children != null && children.size() > 0) 
		{
			for (int i=0; i<children.size(); i++) 
			{
				MarkupEntityImpl mei = (MarkupEntityImpl)(MarkupEntity)children.elementAt(i);
				mei.checkEntityID();  // recursive call
			}
		}
	}
	





	/**
	 * This method is used to set entity ID.
	 * @param id The markup entity ID to be set.
	 */
	public void setEntityID(long id) 
	{
		entityID = id;
	}





	/**
	 * This method is used to get entity ID.
	 * @return The markup entity ID. Returns -1 if no ID has been generated.
	 */
	public long getEntityID() 
	{
		return entityID;
	}
	





	// ***************************************************************
	// ENTITY CREATION METHODS
	// ***************************************************************

		



	/**
	 * Makes a copy of this <I>MarkupEntityImpl</I> using the copy constructor.
	 * Subclasses should normally override <I>copyEntity</I>.
	 * <p>
	 * @return A copy of this markup entity.
	 */
	public MarkupEntityImpl copyEntity() 
	{
		return (new MarkupEntityImpl(this));
	}





	/** 
	 * Sets the name of the author of this markup entity. A null name
	 * is stored as "unknown".
	 * <P>
	 * Note: This method does not usually need to be called by 
	 * custom markup entities.
	 * @param name The name of the author of this markup entity.
	 */
	public final void setAuthorName(String name) 
	{
		// Null is stored as "unknown", so getAuthorName never returns null after a call to this
		// method.
		if (name == null) 
		{
			authorName = "unknown";
		} 
		else 
		{
			authorName = name;
		}
	}





	// package-private method
	final void setAttributeKind(short attrKind) 
	{
	}





	/** 
	 * Gets the name of the author of the markup entity.
	 * @return The name of the author of this markup entity.
	 */
	public final String getAuthorName() 
	{
		return authorName;
	}





	/** 
	 * Sets the modification date of this markup entity. 
	 * Holds the time the markup entity was created or last modified.
	 *
	 * @param   date The time the markup entity was created or last modified.
	 */
	public final void setModificationDate(long date) 
	{
		modificationDate = date;
	}





	/** 
	 * Gets the modification date of the markup entity. 
	 * Holds the time the markup entity was created or last modified.
	 *
	 * @return  The time the markup entity was created or last modified.
	 */
	public final long getModificationDate() 
	{
		return modificationDate;
	}






	/**
	 * Get session info associated with this markup entity.
	 * @return the user specified session information
	 */
	public final String getSessionInfo() 
	{
		return sessionInfo;
	}






	/**
	 * Set session info associated with this markup entity.
	 * @param info the user specified session information
	 */
	public final void setSessionInfo(String info) 
	{
		sessionInfo = info;
	}
	




	// Plugin Stuff!!!


    /** 
	 * Set whether or not this markup entity was read from a converted markup format.
	 * <P>
	 * This method and the <code>isReadConverted()</code> flag are provided to allow 
	 * post-processing based on the conversion route markup entities take.
	 *
	 * @param       convert The markup conversion flag.
	 */
	final void setReadConverted (boolean convert) 
	{
		readConverted = convert;
	}





	/** 
	 * Return the "read converted" flag. If <code>isReadConverted()</code> 
	 * returns <code>true</code>, the markup entity has
	 * been read from a converted markup format.
	 *
	 * @return      <code>true</code> if the markup entity has been read 
	 * from a converted markup format.
	 */

	protected final boolean isReadConverted () 
	{
		return readConverted;
	}




	/** 
	 * Read a string from a stream converting if necessary
	 * @param               str_in is used for reading from a stream
	 * @return              The string read.
	 */
	protected final String readString (ConvertedInputStream str_in) throws IOException 
	{
		// Strings are decoded according to the read-converted flag, so it must be set before
		// subclasses read.
		return MarkupEntityReader.readString(str_in, isReadConverted());
	}





	/** 
	 * Flag passed when writing strings from within the markup entity.
	 *
	 * @return	always true
	 */
	protected final boolean getWriteFlag() 
	{
		return true;
	}





	/** 
	 * Write a string with converting.
	 * @param str_out is used for writing to a stream
	 * @param				str
	 *
	 * @see ConvertedOutputStream
	 */
	protected final void writeString (ConvertedOutputStream str_out, String str) throws IOException 
	{
		// Writes always use the conversion flag, because getWriteFlag is always true.
		MarkupEntityReader.writeString(str_out, str, getWriteFlag());
	}



	
	


	/**
	 * This method is used by subclasses to get <I>CGraphics2D</I>
	 * that will draw in the same scale as the rest of the markup,
	 * with XOR mode set.
	 * <P>
	 * You should restore the original transformation when using it.
	 */
	public static CGraphics2D getCreationGraphics(MarkupEntitySpec spec) 
	{
	// Attributes come from the spec with no entity, so a scaled line width is used unconverted.
	CGraphics2D graphics = spec.getMarkupBean().createGraphics();
	
	MarkupEntityImpl.applyGraphicAttributes(graphics, spec, null);
	graphics.setXORMode();
	return graphics;
	}

	




	/** 
	 * Get the markup bean for this markup entity. The markup bean is the low-level
	 * PlugNet markup component. To get the markup wrapper, call 
	 * <code>getMarkup()</code> and to get the layer, call 
	 * <code>getMarkupLayer()</code>
	 *
	 * @return The markup bean associated with this markup entity.
	 */
	protected final MarkupBean getMarkupBean() 
	{
		return spec.getMarkupBean();
	}
	




	/**
	 * Set the contrast color depending on the GraphicSource background color.
	 * @param gs Graphics needed to get background color
	 */
	protected static final void setContrastColor(CGraphics2D gs) 
	{
		// The marker color is picked against the background brightness. The channel sum ranges
		// from 0 to 765, and 384 is just above half. A white background (765) gets INVERSE_COLOR,
		// a black one (0) gets DEFAULT_COLOR.
		Color color = gs.getBackground();
		Color cc = DEFAULT_COLOR;
		if (color != null) 
		{
			int sum = color.getRed()+color.getGreen()+color.getBlue();
			if (sum > 384) 
			{
				cc = INVERSE_COLOR;
			}
		}
		gs.setColor(cc);
	}






	
	// ******************************************
	// UDE SUPPORT METHODS
	// ******************************************
	
	/**
	 * Return the name of this MarkupEntity.  
	 * The default uses implementation delegates
	 * to the UDEDesigner (if it exists).  Default
	 * implementation looks like "UDE : " plus UDEDesignerName.
	 * <br>
	 * @return the name of the UDE.
	 */
	public String getName() 
	{
		if (udeDesigner != null) 
		{
			return ("UDE : "+udeDesigner.getName());
		}
		return null;
	}
	





	/**
	 * Return the name of this underlying MarkupUDE.  The default
	 * implementation delegates to the UDEDesigner (if it exists).
	 * <br>
	 * XXX should be merged with getName() functionality.
	 * @return the name of this MarkupUDE.
	 */
	public String getUDEName() 
	{
		if (udeDesigner != null) 
		{
			return udeDesigner.getName();
		}
		return null;
	}
	




	/**
	 * Used to trigger a UDE Action.  Does nothing if the entity
	 * is not fireable.
	 * @return a boolean indicating success
	 */
	public boolean edit() 
	{
		boolean success = false;
		// Entities that aren't fireable return false without calling fire.
		if (isFireable()) 
		{
			success = fire();
		}
		return success;
	}
	
	
	
	
	
	// ***************************************************************
	// HIERARCHY SUPPORT METHODS
	// ***************************************************************
	
	
	
	
	
	/**
	 * Return the parent MarkupEntity.
	 * Return null if none is found.
	 */
	public final MarkupEntity getParent() 
	{
		return spec.getParent();
	}
	




	/**
	 * Set the associated parent MarkupEntity.
	 * @param  entity reference to the parent MarkupEntity that this MarkupEntity is associated with.
	 */
	private final void setParentEntity (MarkupEntityImpl entity) 
	{
		spec.setParent(entity);
	}
	
	
	
	
	
	/**
	 * Return the MarkupLayer that this MarkupEntity resides on.
	 *
	 */
	public final MarkupLayer getMarkupLayer() 
	{
		return spec.getMarkupLayer();
	}
	




	/**
	 * Store the MarkupLayer that this MarkupEntity resides on.
	 * Note that this does not add this entity to the layer
	 * entity list, only stores the MarkupLayer owner reference.
	 */
	void setMarkupLayer(MarkupLayer layer) 
	{
		spec.setMarkupLayer(layer);
	}
	
	
	
	
	
	/**
	 * This method returns the markup object that contains this markup entity.
	 * <p>
	 * @return the markup object that contains this markup entity
	 */
	public final Markup getMarkup() 
	{
		return spec.getMarkup();
	}
	




	/**
	 * Set the UDEDesigner associated with this MarkupEntity.
	 * @param udeDesigner UDEDesigner To be set.
	 */
	public void setUDEDesigner(UDEDesigner udeDesigner) 
	{
		this.udeDesigner = udeDesigner;
	}
	





	/**
	 * Return reference to the UDEDesigner associated with this MarkupEntity,
	 * if none exists, return null.
	 *
	 */
	public UDEDesigner getUDEDesigner() 
	{
		return udeDesigner;
	}
	





	/**
	 * Get the page number of this markup entity.
	 * @return The page number of this markup entity, or -1 if there is no spec.
	 */
	public int getPage() 
	{
		// Returns -1 when there is no spec. setPage does nothing in that case.
		int page = -1;
		if (spec != null) 
		{
			page = spec.getPage();
		}
		return page;
	}
	

	





	/** 
	 * Set the page that entity is assigned to.
	 * @param page Int page number
	 */

	void setPage(int page) 
	{
		if (spec != null) 
		{
			spec.setPage(page);
		}
	}
	





	// *******************************
	// XOR API
	// *******************************
		
		
	/** 
	 * Return whether XOR drawing is allowed for this entity
	 * and all of its children.
	 *
	 * @return	true Xor is allowed and false if not allowed.
	 */
	public final boolean isXorable() 
	{
		return (isEntityXorable() && areChildrenXorable());
	}
	





	/** 
	 * Recursive call to determine if Xor mode is allowed
	 * for this entitys children.
	 *
	 * @return True if Xor drawing is allowed
	 */
	public final boolean areChildrenXorable() 
	{
		for (int i=0; i < getChildCount(); i++) 
		{
			if (!getChildImpl(i).isXorable()) 
			{
				return false;
			}
		}
		return true;
	}








	/** 
	 * Determine if XOR drawing is allowed for THIS markup entity.
	 * Delegates to the UDEDesigner if one exists.
	 *
	 * @return True if Xor drawing is allowed for this entity.
	 */
	public boolean isEntityXorable() 
	{
		if (udeDesigner != null) 
		{
			return udeDesigner.isXorable();
		}
		return true;
	}


	
	

	/**
	 * This method is called when the markup entity has been
	 * initialized. The default does nothing.
	 * @param graphics <CODE>CGraphics2D </CODE> for the dc of the markup entity.
	 */

	public void updateOnInit(CGraphics2D graphics) 
	{
		if (udeDesigner != null) 
		{
		}
	}

	
	



	

	// **************************
	// CHILDREN MANAGEMENT
	// **************************

























	
	private final void setChildrenFromSpec(MarkupEntitySpec spec) 
	{
	MarkupEntity children_[] = spec.getChildren();

		if (children_ == null) 
		{
			return;
		}
		
		if (children == null) 
		{
			children = new Vector();
		}

		children.removeAllElements();
		for (int i=0; i < children_.length; i++) 
		{
			children.addElement(children_[i]);
		}	
	}








	/**
	 * Return the number of children for this MarkupEntity.
	 * Return 0 if none.
	 * <br>
	 * @return the number of children.
	 */
	public final int getChildCount() 
	{
		if (children != null) return children.size();
		return 0;
	}

	






	/**
	 * Add a child to this MarkupEntity.
	 *
	 * @param newChild Child MarkupEntity to add.
	 */	
	public final void addChild(MarkupEntity newChild) 
	{
	MarkupEntityImpl child;

		if (newChild instanceof MarkupEntityImpl) 
		{
			child = (MarkupEntityImpl)newChild;
		} 
		
		else 
			{
				// Only MarkupEntityImpl instances can be children. Anything else is reported and
				// ignored.
				Messages.msg("Invalid child object "+newChild);
				return;
			}


		if (children == null) 
		{
			children = new Vector();
		}

	// If current parent exists, remove it from that parents list
	// before adding to current parent
		if (child.getParent() instanceof MarkupEntityImpl) 
		{
			((MarkupEntityImpl)child.getParent()).removeChild(child);
		}

		// The parent link lives in the child's spec, not in this object.
		child.setParentEntity(this);
		children.addElement(newChild);
	}

	
	
	
	
	
	/**
	 * Remove a specific child from this <I>MarkupEntity</I>.
	 * <br>
	 * @param child reference to Child MarkupEntity to remove.
	 * @return a boolean indicating child removed properly.
	 */
	
	public final boolean removeChild(MarkupEntity child) 
	{
		if (children == null) 
		{
			Messages.msg("child list is empty !!!!");
			return false;
		}
		boolean childRemoved = false;
		if (child instanceof MarkupEntityImpl) 
		{
			// On success the child's parent link is cleared, so getParent no longer reports this
			// entity.
			childRemoved = children.removeElement(child);
			if (childRemoved) 
			{
				((MarkupEntityImpl)child).setParentEntity(null);
			}
		}
		return childRemoved;
	}
	
	
	
	
	
	/**
	 * Get the index when given a child MarkupEntity reference.
	 * <br>
	 * @param   child reference to the child MarkupEntity.
	 * @return  integer indicating the index.
	 */
	final int indexOfChild(MarkupEntityImpl child) 
	{
	int ix = -1;

		if (children == null) 
		{
			return ix;
		}

		ix = children.indexOf(child);	
		return ix;
	}
	





	
	/**
	 * Get a child MarkupEntity when given an index.
	 * Null is returned if no child exists.
	 * <br>
	 * @param index specifying child entity to retrieve.
	 * @return reference to a child entity.
	 */

	public MarkupEntity getChild(int index) 
	{
		return getChildImpl(index);
	}

	
	
	
	
	
	/**
	 * @hidden
	 */
	private final MarkupEntityImpl getChildImpl(int index) 
	{
	MarkupEntityImpl child = null;

		if (children == null) 
		{
			return child;
		}

		// An index out of range is logged and yields null instead of throwing. Callers that
		// dereference the result must be given a valid index.
		try 
		{
			child = (MarkupEntityImpl)children.elementAt(index);

		} catch (Exception eoob) 
			{
				Messages.msg("ArrayIndexOutOfBoundsException on getChild()");
			} 

		return child;
	}
	
	
	
	
	
	
	// ******************************************
	// INITIALIZATION METHODS
	// ******************************************
	
	
	

	/**
	 * Initialize this Markup Entity from the specified MarkupEntitySpec.
	 * <br>
	 * @param     newSpec reference to a MarkupEntitySpec that will be used to initialize this Markup Entity.
	 */
	
	public void initEntity(MarkupEntitySpec newSpec) 
	{
		// spec is cleared first, so setEntitySpec diffs against nothing and treats every attribute
		// as new.
		spec = null;
		setEntitySpec(newSpec);
		if (udeDesigner != null) 
		{
			udeDesigner.initEntity(newSpec);
		}
	}
	
	
	
	
	
	// **************************
	// SPEC MANAGEMENT
	// **************************


	





	/** 
	 * Get the spec.
	 *
	 */
	public final MarkupEntitySpec getEntitySpec() 
	{
		if (spec == null) 
		{
			return null;
		}
		else 
		{
			// Returns a fresh spec that carries the current child array, never the stored
			// instance. Changes to the result do not affect this entity.
			return new MarkupEntitySpec(spec, getChildrenArray());
		}
	}
	
	


	
	
	/**
	 * Return an array of references to all of the children of this MarkupEntityImpl.
	 */
	MarkupEntity [] getChildrenArray() 
	{
	MarkupEntity ret[] = null;
		if ((children != null) && (children.size() > 0)) 
		{
			// Returns null rather than an empty array when there are no children. Callers must
			// allow for null.
			ret = new MarkupEntity[children.size()];
			children.copyInto(ret);
		}
		return ret;
	}	







	/**
	 * Return the full form of the entity spec. If a UDEDesigner exists,
	 * its UDE spec is returned, otherwise <code>getEntitySpec()</code>.
	 * <P>
	 * @return full MarkupEntitySpec
	 */
	public MarkupEntitySpec getFullEntitySpec() 
	{
		if (udeDesigner != null) 
		{
			return udeDesigner.getUDESpec();
		}
		return getEntitySpec();
	}
	
	






	// *****************************************
	// SPEC SETTING
	// *****************************************

	
	
	
	
	/**
	 * Set the spec of this markup entity, pass it to the UDEDesigner if one
	 * exists, take the children from it and apply the changed attributes
	 * to the children.
	 *
	 * @param mes	New MarkupEntitySpec.
	 */

	public void setEntitySpec(MarkupEntitySpec mes) 
	{
	// The diff is taken against the previous spec before it is overwritten. Only changed
	// attributes are then pushed to the children.
	int diffFlags = MarkupGraphicSpec.diffFlags(spec, mes);	
	
		// A copy is stored, so later changes by the caller to mes do not reach this entity.
		spec = new MarkupEntitySpec(mes); // Save newSpec locally

		if (udeDesigner != null) 
		{
			udeDesigner.setEntitySpec(mes);
		}

		// Children are taken from the incoming spec before the attributes are applied.
		// applySpecToChildren then walks the new child list.
		setChildrenFromSpec(mes);	
		applySpecToChildren(mes, diffFlags);
	}
	






	/** 
	 * Called when a change has occurred in the set of attributes for this markup entity.
	 * Override this method if you wish to update this markup entity when specific
	 * attributes have been modified.
	 * <P>
	 *This method calls <code>applySpecToSelf()</code> and <code>applySpecToChildren()</code>
	 * which takes care of applying the changed attributes to this markup entity and its children.
	 *
	 * @param  attrs 		The set of attributes that have changed, as a MarkupGraphicSpec.
	 * @param  diffHint 	Information given to support 
	 * <code>applySpecChange()</code>. 
	 */
	protected void applySpecChange(MarkupGraphicSpec attrs, int diffHint) 
	{
		applySpecToSelf(attrs, diffHint);
		applySpecToChildren(attrs, diffHint);
	}
	




	/** 
	 * This method is called from <code>applySpecChange()</code>, and takes the changed 
	 * attributes and applies them to this markup entity.
	 *
	 * @param  attrs 		The set of attributes that have changed, as MarkupGraphicSpec.
	 * @param  diffHint 	Information given to support 
	 * <code>applySpecChange()</code>. 
	 * @return	false if there is no spec, otherwise the result of applying the attributes.
	 */
	private boolean applySpecToSelf(MarkupGraphicSpec attrs, int diffHint) 
	{

		if (spec == null) return false;

		return spec.copyFields(attrs, diffHint);
	}
	





	/** 
	 * This method is called from <code>applySpecChange()</code>, and recursively
	 * applies the given attribute set to the children of this markup entity
	 *
	 * @param  attrs 		The set of attributes that have changed,
	 * as a MarkupGraphicSpec.
	 * @param  diffHint 	Information given to support 
	 * <code>applySpecChange()</code>. 
	 */
	void applySpecToChildren(MarkupGraphicSpec attrs, int diffHint) 
	{
		// A null attrs or an absent child list is a no-op.
		if (children == null || attrs == null) return;
		
		for (int a=0; a< getChildCount(); a++) 
		{
			getChildImpl(a).applySpecChange(attrs, diffHint);
		} 
	}
	





	/**
	 * Text used for items in the tooltip, etc.
	 * The default returns an empty string.
	 *
	 */
	public String getTooltipText(int maxLen) 
	{
		return "";
	}






	/** 
	 * Get the display name of this markup entity.
	 *
	 * @return	The name of this markup entity.
	 */

	public String getDisplayName() 
	{
		return getTooltipText(30);
	}








	// ******************************************
	// UNDO SUPPORT METHODS
	// ******************************************



	/**
	 * Return true if the Markup Entity is in a state where 
	 * UNDO is possible.
	 * @return     boolean of true if UNDO is possible.
	 */
	public boolean canUndo() 
	{
		return false;
	}






	/**
	 * This method is called to obtain the actions necessary to undo the effects 
	 * of this markup entity. 
	 * <br>
	 * @return an array UndoActions. Null indicates UNDO is not implemented.
	 */
	public UndoAction [] undo() 
	{
		return (null);
	}







	/**
	 * This method restores the state of the markup entity with the date 
	 * members saved by <code>undo()</code> methods.
	 * @return an array UndoActions. Null indicates REDO is not implemented.
	 */
	public UndoAction [] redo() 
	{
		return (null);
	}








	// ***************************************************************
	// STREAM I/O
	// ***************************************************************
	
	
	
	
	/**
	 * Read the definition of this Markup Entity and associated elements from a stream.
	 * <i> Every subclass must override this method if it contains additional state variables
	 * that need to be serialized.</i>
	 */
	
	public void read(ConvertedInputStream time_str) throws IOException 
	{

		// Use UDEDesigner if no subclass overrides
		Messages.debugMsg("default read function");
		if (udeDesigner != null) 
		{
			udeDesigner.read(time_str);
		}
	}




		/**
	*  Returns 25 if a UDEDesigner is set, 0 otherwise.
	* 
	*/
	
	public int getEntityType() 
	{
		// The value 25 is reported whenever a designer is attached. scaleChildrenBounds passes
		// this type to the children.
		if (udeDesigner != null) return 25;
		return 0;
	}
	







	/**
	 *  Write the definition of this Markup Entity and associated elements to a stream stream.
	 * <i> Every subclass must override this method if it contains additional state variables
	 * that need to be serialized.</i>
	 */
	
	public void write(ConvertedOutputStream time_str) throws IOException 
	{

		// Use UDEDesigner if no subclass overrides
		Messages.debugMsg("default write function");
		if (udeDesigner != null) 
		{
			udeDesigner.write(time_str);
		}
	}
	
	








	// **********************************************
	// CHECK FOR FIREABLE ACTIONS ON MARKUP ENTITY
	// **********************************************
	
	
	private EntityFilter2 getEntityHandler() 
	{
		// The handler is chosen by the class name of the full spec, which is the designer's spec
		// when there is one.
		return getMarkupBean().getFireHandler(getFullEntitySpec().getClass().getName());	
	}
	




	/**
	 * Return whether this entity is fireable.  ie. it has an associated fire event.
	 * True if the markup bean has a fire handler for the class of the full
	 * entity spec, otherwise the spec decides.
	 *
	 * @return true or false whether an entities fire is available.
	 */
	
	public boolean isFireable() 
	{
		// A bean-level fire handler for the full spec's class takes precedence over the spec's own
		// flag.
		if (getEntityHandler() != null) 
		{
			return true;
		}
		if (spec!= null) 
		{
			return spec.isFireable();
		}
		return false;
	}
	





	/**
	 * Respond to a fire event over this Markup Entity. 
	 *
	 */
	
	public final boolean fire() 
	{
		// The handler is looked up twice, so it must return the same handler on both calls.
		if (getEntityHandler() != null) 
		{
			return getEntityHandler().accept(this);
		}
		return defaultFire();
	}
	




	/**
	 * Default fire handler, if UDEDesigner exists.
	 */
	protected boolean defaultFire() 
	{
		if (udeDesigner != null) 
		{
			return udeDesigner.fire();
		}
		return false;
	}










	// **********************************************
	//  SELECTION METHODS
	// **********************************************
	
	


	
	
	/** 
	 * This method is used to set the selected state of the markup entity.
	 * <P>
	 * This method does not usually need to be called by custom markup entity creators.
	 *
	 * @param flag True if markup entity has been actively selected by the user,
	 * false if not active.
	 */
	protected void setSelectedState(boolean flag) 
	{
		selected = flag;
	}





	/** 
	 * Set whether or not this markup entity has been selected or not.
	 * Setting its <code>selected</code> state to true or false, will
	 * cause all its child markup entities' selected states to be set to 
	 * the given value. Has no effect if the entity is not selectable.
	 *
	 * @param       flag true if the markup entity is selected.
	 */
	public void setSelected(boolean flag) 
	{
		// Non-selectable entities ignore the call and their children are not changed. A selectable
		// child under a non-selectable parent can still be selected directly.
		if (isSelectable()) 
		{
			setSelectedState(flag);
			setChildrenSelected(flag);
		}
	}
	





	/** 
	 * Set whether or not this markup entity's children are selected or not.
	 *
	 * @param       flag true if the children are selected.
	 */
	protected void setChildrenSelected(boolean flag) 
	{
		// Goes through getChild, so overridden setSelected methods in children are honored.
		for (int a=0; a< getChildCount(); a++) 
		{
			getChild(a).setSelected(flag);
		} 
	}





	/** 
	 * Returns whether or not this markup entity is selected.
	 *
	 * @return       true     if the  markup entity is selected.
	 */
	public boolean isSelected() 
	{
		return selected;
	}





	/** 
	 * Returns whether or not this markup entity is visible.
	 * <P>
	 * @return       True     if the  markup entity is visible.
	 */
	public boolean isVisible() 
	{
		return visible;
	}









	/** 
	 * Set whether or not this markup entity's children are visible or not.
	 * @param       visible true if the children are visible.
	 */
	protected void setChildrenVisible(boolean visible) 
	{
		// Unlike setVisible, this one goes down to the children.
		for (int a=0; a< getChildCount(); a++) 
		{
			getChild(a).setVisible(visible);
		} 
	}




	/** 
	 * Set whether or not this markup entity is visible.  
	 * <P>
	 * Note: "Visible" indicates whether or not the markup
	 * entity is drawn. It doesn't indicate that the markup entity 
	 * has appeared on this screen.
	 *
	 * @param       visible     True if the markup entity is visible.
	 */
	
	public void setVisible(boolean visible) 
	{
		this.visible = visible;
	}




	/**
	 * Set the hidden state of this entity and all its children.
	 *
	 */
	void setHiddenRecursive(boolean flag) 
	{
		// The whole subtree gets the same hidden state. drawEntity skips hidden entities.
		hidden = flag;
		for (int a=0; a < getChildCount(); a++) 
		{
			((MarkupEntityImpl)getChild(a)).setHiddenRecursive(flag);
		}
	}




	/**
	 * Get the current hidden state of an entity.
	 *
	 */
	boolean isHidden() 
	{
		return hidden;
	}

	



	/** 
	 * Set whether or not this markup entity may be selected
	 *
	 * @param       flag     True if the markup entity may be selected.
	 * False otherwise.
	 */
	public void setSelectable(boolean flag) 
	{
		selectable = flag;
	}





	/** 
	 * Returns whether or not this markup entity may be selected.
	 *
	 * @return      True if the markup entity may be selected, false otherwise.
	 */
	public boolean isSelectable() 
	{
		return selectable;
	}






	
	// *********************************************
	// CONTROL POINT & BOUNDING BOX ACCESSORS
	// *********************************************
	
	
	
	
	/**
	 * Return the control points for this <I>MarkupEntityImpl</I>.
	 */
	protected PAN_CtlPolygon getEntityControlPoints() 
	{
		PAN_CtlPolygon p = null;
		if (udeDesigner != null) 
		{
			p = udeDesigner.getControlPoints();
			// A copy is returned, so callers can change it without touching the designer's state.
			if (p != null) 
			{
				p = new PAN_CtlPolygon(p);
			}
		}
		return p;
	}
	




	/** 
	 * Retrieve an array of points to identify the location of this
	 * markup.
	 * <P>
	 * @return an array of points
	 */
	
	public PAN_CtlPolygon getControlPoints() 
	{
		return getEntityControlPoints();
	}








	/** 
	 * Retrieve an array of points to identify the location of a child markup's
	 * control points.
	 *
	 * @param index as index of the child markup entity specifying control polygon to retrieve.
	 * <P>
	 * @return the control points of the child markup entity.
	 */

	public PAN_CtlPolygon getChildControlPoints(int index) 
	{
		// Gives the child's own points only, not its descendants'. An invalid index makes
		// getChildImpl return null.
		return getChildImpl(index).getEntityControlPoints();
	}






	/**
	 * Get all the control points for this <I>MarkupEntityImpl</I> and all 
	 * of its contained child entities.
	 */

	public PAN_CtlPolygon [] getEntityAndChildControlPoints() 
	{

	// Index 0 is the entity itself and child i is at i+1. Entries can be null.
	PAN_CtlPolygon [] polys = new PAN_CtlPolygon[getChildCount()+1];
	polys[0] = getEntityControlPoints();
		for (int j=0; j < getChildCount(); j++) 
		{
			polys[j+1] = getChildControlPoints(j);
		}
	return polys;
	}






	/**
	 * Set the control polygon to plot this markup.
	 * <P>
	 * @param	ctlpolys		Control polygons to draw this markup.
	 * @param	flags			Command flags.
	 */

	protected void setEntityControlPoints(PAN_CtlPolygon ctlpolys, int flags) 
	{
		setEntityControlPoints(ctlpolys);
	}
	




	/**
	 * Without a designer, control points are dropped silently.
	 */
	protected void setEntityControlPoints(PAN_CtlPolygon ctlpolys) 
	{
		if (udeDesigner != null) 
		{
			udeDesigner.setControlPoints(ctlpolys);
		}
	}

	
	





	/** 
	 * Set the control points used to draw this markup.
	 *
	 * @param	ctlpolys		Control polygon to draw this markup.
	 */

	public void setControlPoints(PAN_CtlPolygon ctlpolys) 
	{
		// -1 is passed as the flags value. The base implementation ignores flags.
		setControlPoints(ctlpolys, -1);
	}
	





	/** 
	 * Set the control points used to draw this markup.
	 *
	 * @param	ctlpolys		Control polygon to draw this markup.
	 * @param	flags			Command flags.
	 */

	public void setControlPoints(PAN_CtlPolygon ctlpolys, int flags) 
	{

		// Bounds are captured before the control points change, so the children can be rescaled
		// from the old box to the new one.
		PAN_CtlRange bounds = getEntityBoundingRect();	
		setEntityControlPoints(ctlpolys, flags);
		// Children are only rescaled when there are any, which skips the box computation for leaf
		// entities.
		if (getChildCount() > 0) 
		{
			scaleChildrenBounds(bounds, getEntityBoundingRect());
		}
	}








	/** 
	 * Set the control points used to draw a child of this markup.
	 * <P>
	 * @param	index			Index of child to access.
	 * @param	pn				Control points to draw the child.
	 */

	public void setChildControlPoints(int index, PAN_CtlPolygon pn) 
	{
		getChildImpl(index).setControlPoints(pn);
	}
	




	/** 
	 * Adds point to control polygon.
	 * <P>
	 * @param				p		Device point to add.
	 * @return True if successful, otherwise false.
	 */

	public boolean addControlPoint(Point p) 
	{
		return false;
	}
	





	/** 
	 * Removes points from control polygon.
	 * <P>
	 * @return True if successful, otherwise false.
	 */

	public boolean removeControlPoints() 
	{
		return false;
	}







	/** 
	 * Moves one of the control points to a new location.
	 *
	 * @param index 	Index of control point to move.
	 * @param				p		Delta amount to move the selected point.
	 * @return True if successful, otherwise false.
	 */

	public boolean moveControlPoint(int index, Point p) 
	{
		return false;
	}



	/** 
	 * Return the bounding rectangle for this markup.
	 * <P>
	 * @return Rectangle representing the bounding rectangle.
	 */

	public PAN_CtlRange getBoundingRect() 
	{
		return getEntityBoundingRect();
	}

	






	/**
	 * Get the bounding box for this MarkupEntity, not 
	 * considering children MarkupEntity's.
	 * <br>
	 * @return the bounding box.
	 */
	public PAN_CtlRange getEntityBoundingRect() 
	{
	PAN_CtlRange bbox = null;

		if (udeDesigner != null) 
		{
			bbox = udeDesigner.getBoundingRect();
		}


		return bbox;
	}

	








	/**
	 * Get the combined bounding box for all contained children of this 
	 * MarkupEntity (not including the bounding box of this MarkupEntity).
	 * Returns null if children are all null or no children.
	 * Invisible children do not participate.
	 * <br>
	 * @return reference to the digital bounding box defining the children for this MarkupEntity (not including THIS entity).
	 */
	public PAN_CtlRange getChildrenBoundingRect() 
	{
	// Only visible children count. A child whose box fails to combine is logged and skipped, and
	// the result is null if none contribute.
	PAN_CtlRange bbox = null;
		for (int b=0; b < getChildCount(); b++) 
		{
			try 
			{
			MarkupEntityImpl child = getChildImpl(b);
				if (child.isVisible()) 
				{
				PAN_CtlRange cbb = child.getEntitiesBoundingRect();
					if (bbox == null) 
					{
						// The first child's range object itself becomes the accumulator, and later
						// boxes are added into it.
						bbox = cbb;	
					} 
					
					else 
						{
							bbox.add(cbb);
						}
				}
			} catch (Exception e) 
					{
						Messages.debugMsg("One of the child entities has a null BBox");
					}
		} 
		
		return bbox;
	}

	





	/**
	 * Return the entity's bounding rectangle in device coordinates.
	 * The default returns null.
	 * <br>
	 * @return the entity bounding rectangle.
	 */
	public PAN_CtlRange getEntitiesDeviceBoundingRect() 
	{
	
		return null;
	}

	





	




	/** 
	 * Get the bounding rect enclosing this markup and its visible children,
	 * transformed by the entity transform.
	 */
	public PAN_CtlRange getEntitiesBoundingRect() 
	{

	PAN_CtlRange bbox;
		bbox = getEntityBoundingRect();
		PAN_CtlRange cbb = getChildrenBoundingRect();
		// The entity's own box is widened with its children's boxes, then put through the entity
		// transform. The result is in world coordinates.
		if (bbox == null) 
		{
			bbox = cbb; 	
		} 
		
		else 
		if (cbb != null) 
		{
			bbox.add(cbb);
		}

		// Transform the bbox (no-op if no entity transform)
		if (bbox != null) 
		{
			Transform2D t = getEntityTransform();
			if (t != null) 
			{
				// The range is transformed in place and also returned.
				bbox = TransformUtil2.transformRange(t, bbox, bbox);
			}
		}

		return bbox;
	}




	
	/**
	 * Get a specific child bounding box for this MarkupEntity.
	 * <br>
	 * @param index specifying the child to retrieve within the group of child MarkupEntitys.
	 * @return the bounding box.
	 */
	public PAN_CtlRange getChildBoundingRect(int index) 
	{
		return getChild(index).getBoundingRect();
	}




	
	/** 
	 * Get all the bounding rectangles for this markup entity and all of its 
	 * contained child entities.
	 */

	public PAN_CtlRange [] getBoundingRects() 
	{
		// Same layout as getEntityAndChildControlPoints: entry 0 for the entity, child i at i+1.
		PAN_CtlRange [] bbs = new PAN_CtlRange[getChildCount()+1];
		bbs[0] = getEntityBoundingRect();
		for (int j=0; j < getChildCount(); j++) 
		{
			bbs[j+1] = getChildBoundingRect(j);
		}
		return bbs;
	}







	/**
	 * Used to scale the bounding boxes of children when the parent bounding box
	 * is changed. Children that scale with the parent type are scaled and
	 * translated by the scale computed from oldBBox and newBBox; the others are
	 * only translated by the move of the center.
	 *
	 * @param oldBBox the bounding box of the old position
	 * @param newBBox the bounding box of the new position
	 *  
	 */




	protected final void scaleChildrenBounds(PAN_CtlRange oldBBox, PAN_CtlRange newBBox) 
	{
		PAN_CtlPoint scale = new PAN_CtlPoint();
		PAN_CtlPoint offset = new PAN_CtlPoint();
		int parentType = getEntityType();
		// Worked numbers: an old box from (0,0) to (10,10) moved to (5,5)-(25,25) gives scale
		// (2,2) and offset (5,5). Children that don't scale with the parent are only shifted by
		// the center move, here (15-5, 15-5) = (10,10).
		// If either box is null, computeScale returns false and no child is changed.
		if (computeScale(oldBBox, newBBox, scale, offset)) 
		{
			PAN_CtlPoint oldCenter = oldBBox.center();
			PAN_CtlPoint newCenter = newBBox.center();
			PAN_CtlPoint transVector = new PAN_CtlPoint(newCenter.x-oldCenter.x, newCenter.y-oldCenter.y);

			for (int i=0; i<getChildCount(); i++) 
			{
				MarkupEntityImpl childEntity = getChildImpl(i);
				PAN_CtlRange bbox = childEntity.getBoundingRect();
				// Each child decides through scalesWithType, using this entity's type, whether it
				// stretches with the parent or only follows its center.
				if (childEntity.scalesWithType(parentType)) 
				{
					bbox.scaleAndTranslate(scale, offset);
				} 
				
				else 
					{
						bbox.translate(transVector);
					}
				// Each child gets its box through setBoundingRect, so its own children are
				// rescaled in turn, down the whole tree.
				childEntity.setBoundingRect(bbox);
			}
		}
	}
	





	protected boolean scalesWithType(int parentType) 
	{
		return true;
	}
	






	/**
	 * Set the specific child bounding box for this MarkupEntity.
	 * @param index specifying the child within the group of child MarkupEntitys.
	 * @param bbox the bounding box.
	 */
	public void setChildBoundingRect(int index, PAN_CtlRange bbox) 
	{
		MarkupEntityImpl child = getChildImpl(index);
		if (child != null) 
		{
			child.setBoundingRect(bbox);
		}
	}





	/**
	 * Compute the scale between the old and the newBBox and the translation
	 * to adjust the position of the bbox.
	 * @param range the bbox rrom which the scale is computed.
	 * @param bbox the bbox of the new position
	 * @result scale the scale that was computed
	 * @result offset the translation that was computed
	 */

	protected boolean computeScale(PAN_CtlRange range, PAN_CtlRange bbox, PAN_CtlPoint scale, PAN_CtlPoint offset) 
	{

		// Returns false, leaving scale and offset untouched, when any argument is null. Callers
		// treat false as "do not rescale".
		if (range == null || bbox == null || scale == null || offset == null) 
		{
			return false;
		}
		// Scale is the ratio of new to old size per axis. An old width of 10 and a new width of 20
		// give 2.
		scale.x= bbox.width()/range.width();
		scale.y= (bbox.height()/range.height());
		// Z is never scaled, so offset.z below is simply bbox.min.z.
		scale.z = 0;
		// The offset maps the old minimum corner onto the new one: new = scale*old + offset. With
		// old min x 0, new min x 5 and scale 2, offset x = 5 - 2*0 = 5.
		offset.x = bbox.min.x - scale.x*range.min.x;
		offset.y = bbox.min.y - scale.y*range.min.y;
		offset.z = bbox.min.z- scale.z*range.min.z;

		return true;
	}



	/**
	 * Set the bounding box for this markup entity and scaled all the children 
	
	 * @param range contains the bounding box for this markup entity.
	 */


	public void setBoundingRect(PAN_CtlRange range) 
	{
		// The old box is read before the new one is stored. Reading it afterwards would give scale
		// 1 and leave the children unchanged.
		PAN_CtlRange oldBBox = getEntityBoundingRect();
		setEntityBoundingRect(range);
		scaleChildrenBounds(oldBBox, range);
	}










	/**
	 * Set the bounding box for this <I>MarkupEntity</I>. 
	 * Does not affect children bounding boxes.
	 * Override this method to enforce entity-specific bounding box constraints 
	 * (i.e. keeping rectangle width and height equal).
	 */











	protected void setEntityBoundingRect(PAN_CtlRange r) 
	{
		if (udeDesigner != null) 
		{
			udeDesigner.setBoundingRect(r);
		}
	}




	/**
	 * Set the bounding box for this <I>MarkupEntity</I>.  
	 *
	 *
	 * <br>
	 * @param     r reference to a <CODE>Rectangle</CODE> defining the bounding box for this MarkupEntity.
	 */


	public void setBoundingRect(PAN_Rectangle r) 
	{
		// Converted to the range form, so children are rescaled as well.
		setBoundingRect(new PAN_CtlRange(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY()));
	}


	



	/**
	 * Get the line width of this object, as computed by
	 * <CODE>getLineWidth(null, spec, this)</CODE>.
	 *
	 * @return	line width object.
	 */
	protected final double getEntityLineWidth() 
	{
	CGraphics2D graphics2D = null;

	return MarkupEntityImpl.getLineWidth(graphics2D, spec, this);
	}
	





	/** This method computes the correct line width for rendering based 
	* on the type of line width (scaled or absolute).
	* If the spec line width is not positive, 1 is returned; if there is no spec, 7.2.
	* A scaled line width is converted to device units through the entity when
	* graphics2D is null, otherwise through the scale of the graphics2D transform.
	*/


	public static final double getLineWidth(CGraphics2D graphics2D, MarkupEntitySpec spec, MarkupEntityImpl mei) 
	{

	// 7.2 is returned only when there is no spec. A spec width of zero or less gives 1.
	double lineWidth_ = 7.2;

		if (spec == null) 
		{
			Messages.debugMsg("null entity spec !!!!");
		} 
		
		else 
		{

		double specLineWidth = spec.getLineWidth();

			if (specLineWidth > 0) 
			{

				// Absolute widths are used as given. A scaled width without an entity can't be
				// converted, so it is also used raw.
				if (spec.isLineWidthAbsolute() || mei == null) 
				{

					if (mei == null && !spec.isLineWidthAbsolute()) 
					{
						Messages.debugMsg("Unable to convert line width");
					}

				lineWidth_= specLineWidth;

				} 
				
				else if (graphics2D == null) 
				{
					// Without graphics, the width is measured as the device distance between world
					// (0,0) and (width,0). For example, a width of 2 at zoom 3 gives 6.
					PAN_CtlPoint tmp2 = new PAN_CtlPoint(specLineWidth, 0);
					PAN_CtlPoint tmp = new PAN_CtlPoint(0, 0);

					mei.worldToDevice(tmp2); 
					mei.worldToDevice(tmp);
					lineWidth_ = tmp2.offset(tmp).norm();

				} else 
					{
						PAN_CtlPoint scale = new PAN_CtlPoint(ONE_VALUE, ONE_VALUE);

						// With graphics, the width is multiplied by the length of the transform's
						// scale vector. A scale of (3,3) gives a factor of about 4.24.
						graphics2D.getTransform().getScale(scale);
						double scaleFactor_ = scale.norm();
						lineWidth_ = specLineWidth * scaleFactor_;
					}
			} 

			else 
			{

			lineWidth_=1;
			}
		}

	return lineWidth_;

	}










	/** 
	 * This method computes the correct arrow size for rendering based 
	 * on type (SCALED, ABSOLUTE) and the scaling mode.
	 *
	 * <P>
	 * @return arrowsize in device units.
	 *
	 */

	public static final double getArrowSize(CGraphics2D graphics2D, MarkupEntitySpec spec, double lineWidth) 
	{

	double arrsize = 7.2;

		if (spec == null) 
		{
			Messages.debugMsg("null entity spec !!!!");
		} 
			
		else 
		{
		double specArrowSize = spec.getArrowSize();
		// Positive sizes are scaled by page and view scale. Values from -1 to 0 fall back to 7.2,
		// and values below -1 are used as absolute sizes: -5 gives 5.
		if (specArrowSize > 0) 
		{
			arrsize = specArrowSize * spec.getMarkupBean().getPageScale() * graphics2D.getScale() * 0.75;
		} 

		else 
			if (specArrowSize >= -1) 
			{
				arrsize = 7.2; 
			} 
			
			else 
			{
			arrsize = - specArrowSize;
			}
		}

		// A zoomable line width is rescaled from the spec's scale to the current scale before
		// being added.
		if (spec != null && spec.isLineWidthZoomable() && spec.getWorldToClientScale()!= 0) 
		{
			lineWidth = lineWidth / spec.getWorldToClientScale() * graphics2D.getScale();
		}

		// The line width is counted twice and the total halved. Arrow size 5 with line width 2
		// gives (5 + 4) * 0.5 = 4.5. A null spec reaches this line too, and graphics2D must be
		// non-null whenever a scale is applied.
		arrsize = arrsize + Math.abs(lineWidth) * TWO_VALUE;
	return arrsize * 0.5;
	}










	/** 
	 * Returns the current line style for this markup.
	 * Currently line type is valid for all markups that directly
	 * implement this class.
	 *
	 * <P>
	 * @return              The current line style.
	 */
	protected final int getLineType() 
	{
	int lineType_ = 0;
		if (spec != null) 
		{
			lineType_ = spec.getLineType();
		}
	return lineType_;
	}






	/**
	 * Return true if line type is one of the dashed line 
	 * line types, else return false.
	 * <br>
	 * @return a boolean indicating if the line type is one of the dashed line types.
	 */
	protected final boolean isDashed() 
	{
	// Only line types 6 and 7 count as dashed. createHandleRectangle enlarges handles for them.
	int lineType = getLineType();
	return lineType == 6 || lineType == 7;
	}






	/** This method createHandleRectangle is used to create a PAN_Rectangle of the correct
	 *  size in world coordinates centered at the point p.
	 *
	 * @param p 	PAN_CtlPoint.
	 */

	protected PAN_Rectangle createHandleRectangle(PAN_CtlPoint p) 
	{
	// The handle half-size is built in device units. Dashed lines add 12, and absolute widths add
	// their width, rescaled when zoomable.
	double lineWidth = 0.0;
		if (isDashed()) 
		{
		lineWidth += 12;
		}

		if (spec != null && spec.isLineWidthAbsolute()) 
		{
			lineWidth += Math.max(0, spec.getLineWidth());
			if (spec.isLineWidthZoomable()) 
			{
				lineWidth = lineWidth / spec.getWorldToClientScale() * getMarkupBean().getWorldToClientScale();
			}		
		}

		// The half-size is at least 2 device units. A dashed line of width 0 gives max(2, 6+1) =
		// 7, so the handle is 14 by 14.
		lineWidth = Math.max(TWO_VALUE, (lineWidth * 0.5) + 1); 
		PAN_Rectangle rtemp = new PAN_Rectangle(-lineWidth, -lineWidth, TWO_VALUE * lineWidth, TWO_VALUE * lineWidth);
		// The device rectangle is converted to world units in place. rtemp and rect are the same
		// object.
		PAN_Rectangle rect = deviceToWorldRectangle(rtemp, rtemp);

		// Scaled widths are already in world units, so half of the width is added on each side
		// after conversion.
		if (spec != null && !spec.isLineWidthAbsolute()) 
		{
		double offset = 0.5 * Math.max(0, spec.getLineWidth());
		rect.setRectangle(rect.getMinX() - offset, rect.getMinY() - offset, rect.getWidth() + TWO_VALUE * offset, rect.getHeight() + TWO_VALUE * offset);
		}
		// The handle is centered on p after all resizing.
		rect.translate(p.x - rect.getCenterX(), p.y - rect.getCenterY());
	return rect;
	}






	/** This method getHandleBounds returns the union of the handle rectangles
	 * created at the min and max points of the given range.
	 *
	 * @param bounds 	The range whose corners get handle rectangles.
	 */

	protected final PAN_Rectangle getHandleBounds(PAN_CtlRange bounds) 
	{

		PAN_Rectangle defaultBounds = createHandleRectangle(bounds.min);
		// Both handles are merged into defaultBounds in place.
		PAN_Rectangle.union(defaultBounds, createHandleRectangle(bounds.max), defaultBounds);
		return defaultBounds;
	}



	/** This method converts a world point to device.      
	*
	* @param p 	Point that will be converted.
	*/
	protected final void worldToDevice(PAN_CtlPoint p) 
	{ 
		getMarkupBean().worldToDevice(p);
	}






	/** This method toDeviceRectangle is used to convert a world rectangle to a device rectangle..   
	 *
	 * @param rec  Rectangle that will be converted.
	 */
	protected final PAN_Rectangle toDeviceRectangle(PAN_Rectangle rec) 
	{

		if (rec == null) return null;
		PAN_CtlPoint min = rec.getMin();
		PAN_CtlPoint max = rec.getMax();
		// min and max are converted in place. Whether this changes rec depends on getMin and
		// getMax.
		worldToDevice(min);
		worldToDevice(max);
		PAN_Rectangle rr = new PAN_Rectangle();
		rr.setFrameFromDiagonal(min, max);
		return rr;
	}




	/** This method rangeToRectangle returns the rectangle spanned by a range, in the same coordinates.
	 *
	 * @param range 	Range that will be converted.
	 */
	protected final PAN_Rectangle rangeToRectangle(PAN_CtlRange range) 
	{
		return new PAN_Rectangle(range);
	}




	/** This method toWorldRectangle is used to convert a device rectangle to a world rectangle.  
	 *
	 * @param rec 	Rectangle that will be converted.
	 */

	protected final PAN_Rectangle toWorldRectangle(PAN_Rectangle rec) 
	{
		return deviceToWorldRectangle(rec, null);
	}




	/** This method deviceToWorldRectangle is used to convert a device rectangle to a world rectangle.
	* The result is stored in returnVal, or in a new rectangle if returnVal is null.
	*
	* @param rec 	Rectangle that will be converted.
	* @param returnVal 	Rectangle receiving the result, may be null.
	*/

	protected final PAN_Rectangle deviceToWorldRectangle(PAN_Rectangle rec, PAN_Rectangle returnVal) 
	{
		// Without returnVal, a copy is converted and rec stays untouched. Otherwise rec is copied
		// into returnVal first.
		if (returnVal == null) 
		{
			returnVal = new PAN_Rectangle(rec);
		} 
		
		else 
			{
				returnVal.setRectangle(rec);
			}

		getMarkupBean().deviceToWorld(returnVal);
		return returnVal;
	}




		/**
		 * Set the rotation angle. Has no effect unless rotation is enabled.
		 * @param angle the rotation angle.
		 */
		public void setRotationAngle(double angle) 
		{
			// Ignored unless rotation is enabled, and the base class never enables it. The copy
			// constructor relies on this too.
			if (isRotationEnabled()) 
			{
				rotationAngle = angle;
			}
		}

		public double getRotationAngle()
		{
			return rotationAngle;
		}

		public boolean isRotationEnabled() 
		{
			return false;
		}

		public boolean isFreeRotationEnabled() 
		{
			return false;
		}


		/**
		 * Return the transform (including offset) required to convert
		 * an entity in its intrinsic coordinate system to world coordinates.
		 * Returns null if no rotation/scaling/etc. is required.
		 * <br>
		 * @return The transformation required to offset this MarkupEntity to the world.
		 */
		public Transform2D getEntityTransform() 
		{

			// The view's rotation is subtracted from the entity's own angle, so an entity rotated
			// the same as the view needs no turn.
			double rot = getRotationAngle() - getMarkupBean().getRotationInRadians();
			int flip = getMarkupBean().getFlip();

			// With no net rotation and no flip, no transform is needed and null is returned.
			if (!(rot == 0 && flip == 0))
					{

			PAN_CtlPoint center = getRotationPoint();
			// A transform is only built when free rotation is enabled and there is a pivot.
			// Otherwise null is returned even if rot or flip is non-zero.
			if (center != null && isFreeRotationEnabled()) 
			{
				Transform2D trans = new Transform2D();
				// The center is moved to the origin, flipped and rotated there, then moved back.
				// The entity therefore turns about its own center, not the world origin.
				trans.translate(-center.x, -center.y);
				// Bit 1 of flip mirrors x and bit 2 mirrors y. A flip of 3 mirrors both axes.
				trans.scale((flip & 1) != 0 ? -1 : 1, (flip & 2) != 0 ? -1 : 1);
			if (isRotationReversed()) rot = -rot;
			trans.rotate(rot);
			trans.translate(center.x, center.y);
			return trans;
				}
			}

			return null;
		}


		/**
		 * Return true if rotation should be reversed.
		 * @return a boolean if rotation should be reversed.
		 */
		protected boolean isRotationReversed() 
		{
			return false;
		}


		/**
		 * Return the center through which rotation must occur.
		 * Default calls getBoundingRect() and returns the center.
		 * Return null if there is no bounding rect.
		 * @return the center for rotation.
		 */
		public PAN_CtlPoint getRotationPoint() 
		{
		PAN_CtlRange bbox = getBoundingRect();
			if (bbox == null) return null;
			return new PAN_CtlPoint(bbox.getCenterX(), bbox.getCenterY());
		}


		/**
		* Return the inverse transformation from getEntityTransform ().
		*/
		public final Transform2D getInverseEntityTransform() 
		{
		Transform2D trans = getEntityTransform();	
		if (trans == null) return null;
		// The transform is inverted in place. This is only possible because getEntityTransform
		// builds a new one on each call.
		trans.inverse(trans);
		return trans;
		}







	




	/**
	 * Apply the graphic attributes of this entity's spec.
	 * <P>
	 * @param				gs 		CGraphics2D (DC of the markup entity)
	 */
	protected void applyOwnGraphicAttributes(CGraphics2D gs)
	{
		applyGraphicAttributes(gs, spec, this);
	}


 protected void drawOverlay(CGraphics2D gs)
 {
	// override for custom behavior
 }






	protected static void applyGraphicAttributes(CGraphics2D gs, MarkupEntitySpec spec, MarkupEntityImpl bean) 
	{

		if (spec == null) 
		{
			Messages.debugMsg("null entity spec");
			return;
		}

		MarkupLayer ml = spec.getMarkupLayer();
		// A missing or foreign layer only skips the layer attributes. The entity's own color and
		// stroke are still applied.
		if (ml == null || !(ml instanceof MarkupLayerImpl)) 
		{
			Messages.debugMsg("Bad layer spec in entity spec "+spec);
		} 
		
		else 
		{
			((MarkupLayerImpl)ml).setGraphicAttributes(gs);
		}

		if (spec.getColor() != null) 
		{
		Color c = spec.getColor();
			// BYLAYER takes the layer's color. HIDDEN takes the background color, so the entity
			// blends in.
			if (SpecialColor.BYLAYER.equals(c)) 
			{
				if (ml != null) 
				{
					c = ml.getColor();		
				}
			} 
			
			else 
				if (SpecialColor.HIDDEN.equals(c)) 
				{
					c = spec.getMarkupBean().getGraphicsSource().getBackground();
				}

			gs.setColor(c);
		}

		CStroke stroke = null;

		double currentWorldToClientScale = spec.getMarkupBean().getLineWidthFactor();
		double lineWidth = getLineWidth(gs, spec, bean);
	
		boolean scaled = spec.isLineWidthZoomable();
		boolean styleScaled = spec.isLineStyleZoomable();
		double scaleToUse = 1;
		if (scaled || styleScaled) 
		{
			scaleToUse = spec.getWorldToClientScale();
		// A stored scale of zero falls back to the current graphics scale, so a zoomable stroke
		// always has a non-zero reference.
		if (scaleToUse == 0) 
		{
			scaleToUse = gs.getScale();
		}
		}
	
		// The stroke is created from the width computed against gs, so device scaling is already
		// included.
		stroke = MarkupStrokes.createStrokeWithOptions(lineWidth, spec.getLineType(), scaleToUse, scaled, styleScaled);

		stroke.setScaledLineWidth(scaled);
		stroke.setScaledLineStyle(styleScaled);
		stroke.setLineWidthFactor(currentWorldToClientScale);

		gs.setStroke(stroke);
	}





	/**
	 * This method is called when the markup entity is to be drawn on
	 * the designated <CODE>CGraphics2D</CODE>. 
	 * <br>
	 * @param     dc <CODE>CGraphics2D</CODE> for the dc of the markup entity.
	 */
	protected void drawShape(CGraphics2D dc) 
	{	
		if (udeDesigner != null) 
		{
			udeDesigner.draw(getMarkupBean(), dc);
		} 
			
		else 
			{
				Messages.debugMsg("null designer");
			}
	}

	





	/**
	 * This method draws the markup entity and all its children, if the 
	 * page number is valid.
	 * <P>
	 * Note: This method does not need to be changed for custom markup entities.
	 * @param				gs 		CGraphics2D (DC of the markup entity)
	 * @param				pg 		Page number of markup entity.
	 */

	public final void draw(CGraphics2D gs, int pg) 
	{

		// We cannot draw if the page is off.
		boolean draw = true;

		// Without a spec the page is not checked and the entity is treated as on the current page.
		if (spec != null) 
		{
			draw = (getPage() == pg);
		} 
			
		else 
			{
				Messages.debugMsg("Empty spec found !!!");
			}
	
		// An entity on another page is still entered when it has children, because a child may
		// belong to the requested page.
		if (draw || getChildCount() > 0)
		{
			drawEntity(gs,draw,pg);
		}
	}


	
	





	/** 
	 * Draws this markup entity, if it is on the current page, and its children,
	 * applying the entity transform and graphic attributes, and the border
	 * if it is selected. The graphics state is restored afterwards.
	 */

	private final void drawEntity(CGraphics2D gs, boolean onCurrentPage, int currentPageNumber) 
	{

		// draw entity only if visible and within valid range
		if (!(isVisible() && !isHidden() && (onCurrentPage || getChildCount() != 0))) 
		{
			return;
		}

		// Mode, color, stroke and transform are saved here and restored at the end, so siblings
		// drawn afterwards inherit nothing from this entity.
		boolean isXorMode = gs.isXORMode();
		Color startColor = gs.getColor();
		CStroke startStroke = gs.getStroke();

		// Selected entities are drawn in XOR mode.
		if (isSelected()) 
		{
			gs.setXORMode();
		}

		Transform2D transform = getEntityTransform();
		Transform2D gsTrans = null;
		if (transform != null) 
		{
			gsTrans = gs.getTransform();
			// The entity transform is combined with the current graphics transform, so the entity
			// is drawn in the parent's space.
			transform.applyTransform(gsTrans);
			gs.setTransform(transform);
		}

		applyOwnGraphicAttributes(gs); // from MarkupEntityImpl, dont mess with this
		// The shape is drawn only on its own page. Children are always visited because they check
		// their own page.
		if (onCurrentPage) 
		{
			drawShape(gs);  // you only care about drawShape, the rest is just to create your markup
		}
		drawChildren(gs,currentPageNumber);


		// The border is drawn after the children, so the control points lie on top of them.
		if (isSelected()) 
		{
			setContrastColor(gs);
			drawBorder(gs);
		}

		gs.setMode(isXorMode);
		gs.setColor(startColor);
		gs.setStroke(startStroke);
		if (transform != null) 
		{
			gs.setTransform(gsTrans);
		}

	}
	
	
	
	









	/**
	 * Draw all children MarkupEntity's that exist underneath a given MarkupEntity.
	 * <p>
	 * @param	gs		CGraphics2D (DC of the markup entity)
	 * @param				pg 		Page number of markup entity.
	 */
	protected final void drawChildren(CGraphics2D gs, int pg) 
	{
		if (children == null) return;
	// Children may change the transform while drawing, so it is reset after each one to keep
	// siblings from compounding transforms.
	Transform2D startTrans=gs.getTransform();


		for (int a=0; a< children.size(); a++)
		{
			// as we don't control draw of children
			// we must restore the transform
			MarkupEntityImpl child = getChildImpl(a);
			child.draw(gs,pg);
			gs.setTransform(startTrans);
		} 
	}
	

	






	/**
	 * Get the control polygons for this markup entity from a bounding
	 * rectangle.
	 */

	public static PAN_CtlPolygon getControlPointsFromBoundingBox(PAN_CtlRange bb) 
	{
		// The polygon holds the four corners, counter-clockwise from min, followed by the four
		// edge midpoints. A box from (0,0) to (10,4) gives
		// (0,0),(10,0),(10,4),(0,4),(5,0),(10,2),(5,4),(0,2).
		PAN_CtlPolygon poly = new PAN_CtlPolygon();
		double width = bb.width();
		double height = bb.height();
		// Width and height are taken before sortpoints. After sorting, min is the lower-left
		// corner.
		bb.sortpoints();
		poly.addPoint(bb.min.x, bb.min.y); 
		poly.addPoint((bb.min.x + width), bb.min.y); 
		poly.addPoint((bb.min.x + width), (bb.min.y + height)); 
		poly.addPoint(bb.min.x, (bb.min.y + height));  
		double xy = 0.5 * width;
		double yx = 0.5 * height;
		poly.addPoint(bb.min.x + xy, bb.min.y);
		poly.addPoint(bb.min.x + width, bb.min.y + yx);
		poly.addPoint(bb.min.x + xy, bb.min.y + height);
		poly.addPoint(bb.min.x, bb.min.y + yx);
		return poly;
	}




	/**
	 * Gets the control points for this entity from the overall bounding box
	 */
	public PAN_CtlPolygon getControlPointsFromBoundingBox() 
	{
		PAN_CtlRange bb = getBoundingRect();
		if (bb == null) 
		{
			Messages.debugMsg("No control points ");
			return null;
		}

		return getControlPointsFromBoundingBox(bb);
	}







	/** 
	 * Draw the control points of this markup, shown when it is selected.
	 * <P>
	 * @param gs       DC of markup entity.
	 */
	public void drawBorder(CGraphics2D gs) 
	{
		// If the entity has no control points, the eight box handles are used instead. With no box
		// either, nothing is drawn.
		PAN_CtlPolygon cp = getControlPoints();
		if (cp == null) 
		{
			cp = getControlPointsFromBoundingBox();
			Messages.debugMsg(50, "drawing control points from BBox");
		}
		else
		{
			Messages.debugMsg(50, "drawing control points");
		}

		if (cp != null) 
		{
			drawControlPoints(gs, cp, BORDER_SIZE);
		}
	}
	
	







	/**
	 * Draw Control points for this entity. The size of the BBox is in
	 * DEVICE units, regardless of the scale.
	 *
	 */
	protected void drawControlPoints(CGraphics2D gs, PAN_CtlPolygon cp, double pointSize) 
	{
		// The marker size is given in device pixels and converted to world units once. It then
		// looks the same size at every zoom level.
		PAN_Rectangle rect = new PAN_Rectangle();
		CStroke old_stroke = gs.getStroke();
		gs.setStroke(MarkupStrokes.createStroke(1.0));	
		// The polygon is projected to 2D in place, so the caller's cp is modified.
		getMarkupBean().projectTo2D(cp);
		rect.setRectangle(pointSize * 0.5, pointSize * 0.5, pointSize, pointSize);
		getMarkupBean().deviceToWorld(rect);
		// The marker is centered on the origin, then moved onto each point and back again, so a
		// single rectangle is reused for all points.
		rect.translate(-rect.getCenterX(), -rect.getCenterY());
		for (int j=0; j < cp.npoints; j++) 
		{
			rect.translate(cp.points[j].x, cp.points[j].y);
			gs.fill(rect);
			rect.translate(-cp.points[j].x, -cp.points[j].y);
		}
		gs.setStroke(old_stroke);
	}
	
	
	




	/** 
	 * Determine if a point has selected this markup entity, not
	 * considering its children. Delegates to the UDEDesigner if one exists.
	 * <P>
	 * @return True if successful selection of markup entity.
	 */
	protected boolean isEntityHit(PAN_CtlPoint p) 
	{
		if (udeDesigner != null) 
		{
			return udeDesigner.isHit(p);
		} 
			
		return false;
	}
	
	
	
	

	
	
	

	



	/** 
	 * This method checks if any of the visible children
	 * have been hit.
	 *
	 * @param        p               Point to check.
	 * @return                      Boolean of element hit.
	 */
	public final boolean areChildrenHit(PAN_CtlPoint p) 
	{
	boolean retVal = false;
	MarkupEntityImpl child;

		for (int i = 0; i < getChildCount(); i++) 
		{
			child = getChildImpl(i);
			// Invisible children are ignored. The first visible hit ends the search.
			if (child.isVisible() && child.isHit(p)) 
			{
				retVal = true;
				break; // jump out of for loop
			}
		}

		return retVal;
	}




	public final boolean areChildrenReached(PAN_CtlRange r) 
	{
	boolean retVal = false;
	MarkupEntityImpl child;
		for (int i = 0; i < getChildCount(); i++) 
		{
			child = getChildImpl(i);
			if (child.isVisible() && child.isReached(r)) 
			{
				retVal = true;
				break; // jump out of for loop
			}
		}

		return retVal;
	}




	/**
	 * Points are moved into the entity's own coordinates before hit tests, so rotated or flipped
	 * entities test against their unrotated shape.
	 */
	private final PAN_CtlPoint toEntityLocal(PAN_CtlPoint p) 
	{
	PAN_CtlPoint convPoint = p;
	Transform2D trans = getInverseEntityTransform();
		if (trans != null) 
		{
			convPoint = trans.transform(p, null);
		}	
	return convPoint;
	}




	/** 
	 * Determine if a point has selected this markup entity or one
	 * of its visible children.
	 * <P>
	 * @return True if successful selection of markup entity.
	 */
	public final boolean isHit(PAN_CtlPoint p) 
	{
		PAN_CtlPoint np = toEntityLocal(p);
		return (isEntityHit(np) || areChildrenHit(np));
	}
	





	/** 
	 * This method returns an int identifying which 
	 * element of this markup entity was hit. The 
	 * MarkupEntityImpl or child element index is 
	 * returned. MarkupEntityImpl return 0, while the
	 * first child returns 1, ad nauseum. If nothing
	 * is hit, -1 is returned.
	 * <br>
	 * @return An integer.
	 */
	public final int getHitIndex(PAN_CtlPoint p) 
	{
	int index = -1;
	PAN_CtlPoint np = toEntityLocal(p);
		if (isEntityHit(np)) 
		{
			// The entity itself takes priority over its children. Index 0 means the entity itself,
			// and child i reports i+1. Child visibility is not checked here, unlike
			// areChildrenHit.
			index = 0;
		}

		else 
		{
			for (int i = 0; i < getChildCount(); i++) 
			{
				if (getChildImpl(i).isHit(np)) 
				{
					index = i + 1;
					break; // jump out of for loop
				}
			}
		}
	return index;
	}
	





	/** This method checks if an entity is reached by a region. 
	 *
	 * @param r    	Region to check
	 * @return Boolean of region reach.
	 */
	public boolean isEntityReached(PAN_CtlRange r) 
	{
		if (udeDesigner != null) 
		{
			return udeDesigner.isReached(r);
		}

		return false;
	}
	




	public final boolean isReached(PAN_CtlRange r) 
	{
		PAN_CtlRange localReg = r;
		Transform2D trans = getInverseEntityTransform();
		if (trans != null) 
		{
			localReg = TransformUtil2.transformRange(trans, r, new PAN_CtlRange());
		}
		// Children are tested with the already converted region, because they are drawn inside the
		// parent's transform.
		return (isEntityReached(localReg) || areChildrenReached(localReg));
	}

	








	// *************************************
	// CREATION STUFF
	// *************************************
	
	
	
	
	
	
	/** Notify the MarkupBean that the creation associated with this markup entity has succeeded. 
	 */
	protected void notifyCreationSucceeded() 
	{
		getMarkupBean().entityCreationSucceeded();
	}






	/** Notifiy the MarkupBean that the creation associated with this markup entity has aborted. 
	 */
	protected void notifyCreationAborted() 
	{
		getMarkupBean().entityCreationAborted();
	}






	/** 
	 * Get the graphics used in custom markup that create 
	 * this markup entity, set up from the spec of this entity.
	 *
	 * @return 	A Graphics object (for the dc of the markup bean) 
	 * for the custom markup creaton behavior.
	 */
	public CGraphics2D getCreationGraphics() 
	{
		return getCreationGraphics(spec);
	}








	/** 
	 * Returns whether the layer of this markup entity is read only.
	 * <P>
	 * @return True if the markup layer is read only.
	 */
	public boolean isReadOnly() 
	{
		// Throws if the entity isn't on a layer.
		return getMarkupLayer().isReadOnly();
	}
	




	/** 
	 * Set the update pending flag of this entity and all its children.
	 */
	void setUpdatePendingRecursive(boolean b) 
	{
		updatePending = b;

		// The whole subtree gets the same flag.
		for (int i=0; children != null && i<children.size(); i++) 
		{
			MarkupEntityImpl child = (MarkupEntityImpl)children.elementAt(i);
			child.setUpdatePendingRecursive(b);
		}
	}




	boolean isUpdatePending() 
	{
		return updatePending;
	}





	/** 
	 * Setting a new view state to this markup entity.
	 * <p>
	 * @param	newViewState 	view state used
	 *
	 */
	public void setViewState(ViewState newViewState) 
	{
		viewState = newViewState;
	}
	





	/** 
	 * Get the view state of this markup entity.
	 * <p>
	 * @return the view state of this markup entity
	 */
	public ViewState getViewState() 
	{
		return viewState;
	}
	




	// ***********************************
	// GENERIC ATT SUPPORT
	// ***********************************


	void setGenericAttributes(GenericAttribute attrs[]) 
	{
		// Null leaves the current list unchanged. An empty array clears it.
		if (attrs == null) return;

		genericAttributes.removeAllElements();
		for (int i=0; i<attrs.length; i++) 
		{
			genericAttributes.addElement(attrs[i]);
		}
	}
	





	GenericAttribute [] getGenericAttributes() 
	{
	// A fresh array is returned. Its length is 0 when there are no attributes.
	GenericAttribute ret[] = new GenericAttribute[genericAttributes.size()];
	genericAttributes.copyInto(ret);
	return ret;
	}




	/** Associate an generic attribute with the markup entity. 
	 *  If this attribute with this name exists 
	 * on this markup entity, it will be replaced.
	 *
	 * @param attType	Name of attribute to access.
	 * @param data		Data of the attribute (uninterpreted by Plugnet).
	 */
	public void addGenericAttribute(short attType, byte [] data) 
	{
		// Type acts as a key. An existing entry of the same type is replaced in place, keeping its
		// position.
		for (int i=0; i<genericAttributes.size(); i++) 
		{
			GenericAttribute ga = (GenericAttribute)genericAttributes.elementAt(i);
			if (ga.getType() == attType) 
			{
				genericAttributes.setElementAt(new GenericAttribute(attType, data), i);
				return;
			}
		}

		genericAttributes.addElement(new GenericAttribute(attType, data));
	}





	/** Retrieve the data for the specified generic attribute. Return null 
	 * if no such attribute exists.
	 *
	 * @param attType 	Name of attribute to access.
	 * @return 			Data of the attribute (uninterpreted by Plugnet).
	 */
	public byte [] getGenericAttributeData(short attType) 
	{
		for (int i=0; i<genericAttributes.size(); i++) 
		{
			GenericAttribute ga = (GenericAttribute)genericAttributes.elementAt(i);
			if (ga.getType() == attType) 
			{
				return ga.getData();
			}
		}
		return null;
	}














	// ****************************
	// USER DATA SUPPORT
	// ****************************
	public byte [] getUserData(String key) 
	{
		return (byte [])userData.get(key);
	}
	




	/** Retrieve a list of tag names specifying type of user data.
	*
	* @return array of tag names.
	*/
	public String [] getUserDataKeys() 
	{
	Vector vec = new Vector();
		Enumeration enm = userData.keys();
		while(enm.hasMoreElements()) 
		{
			vec.addElement((String)enm.nextElement());
		}
	String keys[] = new String[vec.size()];
		vec.copyInto(keys);
	return keys;
	}




	/** Set the user data for the specified tag.  New data should
	 *  be specified as new byte array.  If null is passed to byte array,
	 * the data associated with the tag is removed.
	 *
	 * @param key 	An identifier Label to associate with the attached user data.
	 * @param data 	The user data that is to be attached to this markup.  If a null value
	 * is passed in, then the tag and label should be removed.
	 */
	public void setUserData(String key, byte [] data) 
	{
		// A null key is ignored. A null value removes the key, so stored values are never null.
		if (key == null) return;
		if (data == null) 
		{
			userData.remove(key);
		} 
			
		else 
			{
				userData.put(key, data);
			}
	}
	



		/**
		*Returns the user data of this element as an integer
		* @return an integer representing user data
		* @param key a tag associated to the data
		*/
		public int getUserDataInteger(String key)
		{
			// -1 is returned both when the key is missing and when the data can't be read, so it
			// can't be told apart from a stored -1.
			int integer=-1;
			byte[] data=getUserData(key);
			if(data!=null){
				ConvertedInputStream inputstream=new ConvertedInputStream(new ByteArrayInputStream(data));
					try{
						integer= inputstream.readInt();
					}catch(IOException ioe)
					{
								Messages.debugMsg("Error reading markup entity user data",ioe);
					}
			}
			return integer;
		}
	

		/**
		*Sets the user data of this entity as the integer value given
		* @param integer
		* @param key a tag associated to the data
		*/
		public void setUserDataInteger(String key,int integer)
		{
			ByteArrayOutputStream byteArray=new ByteArrayOutputStream();
			ConvertedOutputStream outputstream=new ConvertedOutputStream(byteArray,false);
			try
			{
				outputstream.writeInt(integer);
			} 
			catch (IOException e) 
			{
				Messages.debugMsg("Error writing markup entity user data", e);
				// On a write failure, any existing value under the key is kept.
				return;
			}
			setUserData(key, byteArray.toByteArray());
		}


	// ****************************
	// TRANSLATE SUPPORT
	// ****************************

	public boolean isResizable() 
	{
		return true;
	}
	

	

	public boolean defineForNesting(MarkupEntity container) 
	{
		return false;
	}


	
	
	
	public Boolean getBoundingBoxVisibility(MarkupGraphicSpec spec) 
	{
	return null;
	}


	

	Integer getLeaderAlignment(MarkupGraphicSpec spec) 
	{ 
		return null;
	}


	Integer getEntityFlip(MarkupGraphicSpec spec) 
	{
		return null;
	}


	boolean isCustomDraw() 
	{
		return false;
	}


	/**
	 * Called when the layout has changed. The default does nothing.
	 */
	void onLayoutChanged() 
	{
	}



	/**
	 * Return the root entity in the families tree. If there
	 * is no parent, this is the entity returned. If there
	 * is a parent, the parents getRootEntity() is called
	 * recursively until a null parent is found.
	 */
	/* pkg-private */
	MarkupEntity getRootEntity() 
	{
	MarkupEntity returnEntity = this;
	MarkupEntity parent = getParent();
		// Walks up the parent links until a parent is missing or is not a MarkupEntityImpl. An
		// entity with no parent is its own root.
		if (parent != null && (parent instanceof MarkupEntityImpl)) 
		{
			returnEntity = ((MarkupEntityImpl)parent).getRootEntity();
		}
	return returnEntity;
	}





	/**
	 * Make a copy of the entire entity tree to which this markup entity
	 * belongs, and return the copy of this entity in the new tree.
	 */
	MarkupEntityImpl copyFamilyTree() 
	{
	MarkupEntityImpl copiedEntity = null;
	MarkupEntity root = getRootEntity();
		// A root entity is copied directly. Otherwise the whole tree is copied from its root, and
		// the copy of this entity is returned, so its parent links stay intact.
		if (root == this) 
		{
			copiedEntity = copyEntity();
		} 
		else if (root instanceof MarkupEntityImpl) 
		{
			// The ID is assigned before copying so this entity can be located in the copied tree.
			// The copy constructor carries IDs over.
			checkEntityID();
			long id = getEntityID();
			copiedEntity = ((MarkupEntityImpl)root).copyEntity().findEntityById(id);
		} 
		else 
		{
			Messages.debugMsg("copyFamilyTree failure: root is not MarkupEntityImpl!");
		}

	return copiedEntity;
	}



	private MarkupEntityImpl findEntityById(long id) 
	{
	MarkupEntityImpl ent = null;
		if (getEntityID() == id) 
		{
			ent = this;
		} 
		else 
		{
			// Depth-first search that stops at the first match. It returns null if no entity in
			// the subtree has the ID.
			for (int i=0; i<getChildCount() && ent == null; i++) 
			{
				ent = getChildImpl(i).findEntityById(id);
			}
		}
	return ent;	
	}

	void setTag(String tag) 
	{
	}

	void setDetailLevel(int detail) 
	{
	}

	int getEntityIndex() 
	{
	return -1;
	}
		
	void setEntityName(String name) 
	{
	}

	String getEntityName() 
	{
	return null;
	}

	void setEntityOrder(int ent_order) 
	{
	}




	boolean isCutAllowed() 
	{
		return true;
	}






	boolean isCopyAllowed() 
	{
		return true;
	}






	boolean isPasteAllowed() 
	{
		return true;
	}


}
