/*
 * Holds the camera, lighting and model settings of a 3D view in one serializable object that is
 * filled through setters only. Each field keeps its Java default (null, false or 0) until its
 * setter is called. Every setter stores the reference it is given, so later changes to a passed
 * point, matrix or array show through.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * The view of a 3D model sent to the server for printing or converting: camera, lights,
 * model transform and the node modifiers.
 */
public class TreeModifier implements Serializable
{
	static final long serialVersionUID = -3081537165271006462L;

	private PAN_CtlPoint m_cameraPosition;
	private PAN_CtlPoint m_cameraTargetPosition;
	private PAN_CtlPoint m_cameraUpDirection;
	private boolean m_perspectiveMode;
	private HMatrix m_modelTransform;
	private NodeModifier[] m_nodeModifiers;
	private boolean m_isLightSet;
	private double m_ambientLight;
	/**
	 * Set apart from the arrays; nothing here checks that it matches the lengths of m_lightColors
	 * and m_lightPositions.
	 */
	private int m_numLightSources;
	private int[] m_lightColors;
	private PAN_CtlPoint[] m_lightPositions;
	private int m_pmiTextRenderingStyle;

	public TreeModifier()
	{
	}

	public void setCameraPosition(PAN_CtlPoint position) { m_cameraPosition = position; }
	public void setCameraTargetPosition(PAN_CtlPoint position) { m_cameraTargetPosition = position; }
	public void setCameraUpDirection(PAN_CtlPoint direction) { m_cameraUpDirection = direction; }
	public void setPerspectiveMode(boolean perspective) { m_perspectiveMode = perspective; }
	public void setModelTransform(HMatrix transform) { m_modelTransform = transform; }
	public void setNodeModifiers(NodeModifier[] modifiers) { m_nodeModifiers = modifiers; }
	public void setIsLightSet(boolean set) { m_isLightSet = set; }
	public void setAmbientLight(double ambient) { m_ambientLight = ambient; }
	public void setNumLightSources(int count) { m_numLightSources = count; }
	public void setLightColors(int[] colors) { m_lightColors = colors; }
	public void setLightPositions(PAN_CtlPoint[] positions) { m_lightPositions = positions; }
	public void setPmiTextRenderingStyle(int style) { m_pmiTextRenderingStyle = style; }
}
