package com.melsanor.core;

import java.io.Serializable;

/**
 * A named set of layer states. A full set (type 1) replaces all layer states; a partial set
 * (type 2) changes only the layers it names. It may also carry view extents and a flip
 * (-1 for none).
 */
public class LayerSet implements Serializable
{
	/**
	 * Changing this value makes sets serialized under the old value fail to deserialize.
	 */
	static final long serialVersionUID = -3359880993706829411L;

	private static final int TYPE_FULL = 1;
	private static final int TYPE_PARTIAL = 2;

	private String m_name;
	private PAN_LAYER[] m_layers;
	private int m_type = TYPE_FULL;
	private PAN_CtlRange m_extents;
	private int m_flip = -1;

	public LayerSet(String name, PAN_LAYER[] layers)
	{
		m_name = name;
		m_layers = layers;
	}

	public LayerSet(String name, PAN_LAYER[] layers, int type, PAN_CtlRange extents, int flip)
	{
		this(name, layers);
		m_type = type;
		m_extents = extents;
		m_flip = flip;
	}

	/**
	 * Copies the set and its layers.
	 */
	public LayerSet(LayerSet set)
	{
		m_name = set.m_name;
		if (set.m_layers != null) {
			m_layers = new PAN_LAYER[set.m_layers.length];
			for (int i = 0; i < m_layers.length; i++)
				m_layers[i] = (set.m_layers[i] != null) ? new PAN_LAYER(set.m_layers[i]) : null;
		}
		m_type = set.m_type;
		// The extents are shared with the source set, not copied; only the layers are copied one
		// by one.
		m_extents = set.m_extents;
		m_flip = set.m_flip;
	}

	public String getName() { return m_name; }
	public PAN_LAYER[] getLayers() { return m_layers; }
	public boolean isPartial() { return m_type == TYPE_PARTIAL; }
	public PAN_CtlRange getExtents() { return m_extents; }
	public int getFlip() { return m_flip; }

	/**
	 * Sets the state of each of the given layers that has the name of a layer of this set to
	 * that layer's state.
	 * @return true if a state changed
	 */
	public boolean applyPartialSettings(PAN_LAYER[] layers)
	{
		boolean changed = false;
		// If this set names a layer twice, the later one's state is the one left on the given
		// layer.
		for (int i = 0; m_layers != null && i < m_layers.length; i++) {
			for (int j = 0; layers != null && j < layers.length; j++) {
				// Null given layers and given layers without a name are skipped.
				if (layers[j] != null && layers[j].getName() != null
						&& layers[j].getName().equals(m_layers[i].getName())
						&& layers[j].getState() != m_layers[i].getState()) {
					layers[j].setState(m_layers[i].getState());
					changed = true;
				}
			}
		}
		return changed;
	}
}
