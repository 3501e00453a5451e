/*
 * Extends the view state with a model transform, a camera position, target and up direction, a
 * rotation axis and an array of node modifiers, all null until set. Setters keep the given
 * references. equals checks each field in turn and then compares the modifiers element by element.
 * It leaves the page and extents to the parent.
 */
package com.melsanor.core;

import java.io.Serializable;

public class ViewState3D extends ViewState implements Serializable
{
	static final long serialVersionUID = -936085793034188738L;	// Class version ID.
	
	public ViewState3D(PAN_CtlRange viewExtents)
	{
		super(viewExtents);
	}

	// Model Transform
	private HMatrix m_modelTransform = null;
	public void setModelTransform(HMatrix modelTransform) { m_modelTransform = modelTransform; }
	public HMatrix getModelTransform() { return m_modelTransform; }

	// Camera Position
	private PAN_CtlPoint m_cameraPosition = null;
	public void setCameraPosition(PAN_CtlPoint cameraPosition) { m_cameraPosition = cameraPosition; }
	public PAN_CtlPoint getCameraPosition() { return m_cameraPosition; }
	
	// Camera Target Position
	private PAN_CtlPoint m_cameraTargetPosition = null;
	public void setCameraTargetPosition(PAN_CtlPoint cameraTargetPosition) { m_cameraTargetPosition = cameraTargetPosition; }
	public PAN_CtlPoint getCameraTargetPosition() { return m_cameraTargetPosition; }
	
	// Camera Up Direction
	private PAN_CtlPoint m_cameraUpDirection = null;
	public void setCameraUpDirection(PAN_CtlPoint cameraUpDirection) { m_cameraUpDirection = cameraUpDirection; }
	public PAN_CtlPoint getCameraUpDirection() { return m_cameraUpDirection; }
	
	// Rotation Axis
	private PAN_CtlPoint m_rotationAxis = null;
	public void setRotationAxis(PAN_CtlPoint rotationAxis) { m_rotationAxis = rotationAxis; }
	public PAN_CtlPoint getRotationAxis() { return m_rotationAxis; }
	
	// Modifiers
	private NodeModifier[] m_modifiers = null;
	public void setModifiers(NodeModifier[] modifiers) { m_modifiers = modifiers; }
	public NodeModifier[] getModifiers() { return m_modifiers; }

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		else if (!(obj instanceof ViewState3D))
			return false;
		
		ViewState3D state = (ViewState3D) obj;
		
		// For each object field, a null here equals only a null there. When this side is non-null,
		// its own equals decides, and it receives the other side's value even when that value is
		// null.
		if (getModelTransform() == null && state.getModelTransform() != null)
			return false;
		if (getModelTransform() != null && !getModelTransform().equals(state.getModelTransform()))
			return false;
		
		if (getCameraPosition() == null && state.getCameraPosition() != null)
			return false;
		if (getCameraPosition() != null && !getCameraPosition().equals(state.getCameraPosition()))
			return false;
		
		if (getCameraTargetPosition() == null && state.getCameraTargetPosition() != null)
			return false;
		if (getCameraTargetPosition() != null && !getCameraTargetPosition().equals(state.getCameraTargetPosition()))
			return false;

		if (getCameraUpDirection() == null && state.getCameraUpDirection() != null)
			return false;
		if (getCameraUpDirection() != null && !getCameraUpDirection().equals(state.getCameraUpDirection()))
			return false;

		if (getRotationAxis() == null && state.getRotationAxis() != null)
			return false;
		if (getRotationAxis() != null && !getRotationAxis().equals(state.getRotationAxis()))
			return false;

		// When both arrays are null, the element loop is skipped and the parent test decides at
		// once. After the two one-sided null checks, both arrays are known to be non-null, so
		// reading their lengths cannot hit null.
		if (getModifiers() == null && state.getModifiers() == null)
			return super.equals(obj);
		if (getModifiers() != null && state.getModifiers() == null)
			return false;
		if (getModifiers() == null && state.getModifiers() != null)
			return false;
		if (getModifiers().length != state.getModifiers().length)
			return false;

		// Elements are matched by position, so the same modifiers in a different order make the
		// states unequal.
		for (int i = 0; i < getModifiers().length; i++)
		{
			if (!getModifiers()[i].equals(state.getModifiers()[i]))
				return false;
		}
		
		return super.equals(obj); // the decision will be made on return
	}

}
