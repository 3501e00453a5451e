package com.melsanor.core;

import java.io.Serializable;

/**
 * A viewport of a document page with its layers.
 */
public class PAN_VIEWPORT implements Serializable
{
	static final long serialVersionUID = -1120468452317566424L;

	private PAN_LAYER[] m_layers;

	public PAN_VIEWPORT()
	{
	}

	public PAN_VIEWPORT(PAN_LAYER[] layers)
	{
		// The array is kept as given, and getLayers returns that same array.
		m_layers = layers;
	}

	public PAN_LAYER[] getLayers() { return m_layers; }
	public void setLayers(PAN_LAYER[] layers) { m_layers = layers; }
}
