/*
 * Holds a user-defined entity as an opaque byte record of fixed size, read and written as is,
 * together with a bounding rectangle and optional metafile bytes used only for display. Drawing
 * outlines the bounds when no metafile bytes are set; otherwise it builds a Metafile from those
 * bytes on first use, keeps it until new bytes are given, and plays it into the bounds. Hit and
 * reach tests look only at the bounds, so an entity without bounds is never hit, reached or drawn.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.meta.RenderSettings;
import com.melsanor.util.Messages;

import java.io.IOException;

class GenericUde implements UDEDesigner, UDEExtraAttributes
{
	private MarkupEntitySpec entitySpec = null;
	private String name = "Unknown";
	private PAN_CtlRange bounds = null;
	/**
	 * The record bytes; their length fixes how many bytes read must fill and write emits, and
	 * setEntitySpec replaces them with the array a UDEGenericSpec supplies.
	 */
	private byte data[] = null;
	private byte metafileData[] = null;
	/**
	 * Built from metafileData by draw and reused on later draws; setUdeMetafileData clears it so
	 * the next draw rebuilds from the new bytes.
	 */
	private Metafile metafile = null;

	public GenericUde(String name, int recordSize)
	{
		if (name != null) {
			this.name = name;
		}
		else {
			this.name = "Generic";
		}
		// A negative recordSize makes this allocation throw NegativeArraySizeException.
		this.data = new byte[recordSize];
	}

	public GenericUde(GenericUde original)
	{
		entitySpec = null;
		name = null;
		bounds = null;
		if (original.entitySpec != null) {
			entitySpec = new MarkupEntitySpec(original.entitySpec);
		}
		if (original.name != null) {
			name = new String(original.name);
		}
		if (original.bounds != null) {
			bounds = new PAN_CtlRange(original.bounds);
		}
		data = copyBytes(original.data);
		metafileData = copyBytes(original.metafileData);
		// The byte arrays are copied, but the built metafile object is shared with the original.
		metafile = original.metafile;
	}

	private final byte[] copyBytes(byte value[])
	{
		byte result[] = null;

		if (value != null) {
			result = new byte[value.length];
			System.arraycopy(value, 0, result, 0, value.length);
		}
		return result;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public boolean handlesMove()
	{
		return false;
	}

	@Override
	public boolean handlesEdit()
	{
		return false;
	}

	@Override
	public void setGraphicAttributes(MarkupGraphicSpec attributes)
	{
		if (entitySpec != null)
			entitySpec.applyGraphicAttributes(attributes);
	}

	@Override
	public void setEntitySpec(MarkupEntitySpec spec)
	{
		if (spec == null) {
			return;
		}
		// The spec is copied whatever its type; only a UDEGenericSpec also supplies the record
		// bytes and name.
		entitySpec = new MarkupEntitySpec(spec);

		if (spec instanceof UDEGenericSpec) {
			UDEGenericSpec gspec = (UDEGenericSpec) spec;

			data = (byte[]) gspec.getData();
			name = gspec.getName();
		}
	}

	@Override
	public UDESpec getUDESpec()
	{
		return new UDEGenericSpec(entitySpec, name, data);
	}

	@Override
	public void initEntity(MarkupEntitySpec spec)
	{
		setEntitySpec(spec);
	}

	@Override
	public void deleteEntity()
	{
	}

	@Override
	public boolean isXorable()
	{
		return true;
	}

	@Override
	public byte[] getUdeMetafileData()
	{
		return metafileData;
	}

	@Override
	public void setUdeBBox(PAN_CtlRange bbox)
	{
		setBoundingRect(bbox);
	}

	@Override
	public void setUdeMetafileData(byte data[])
	{
		metafileData = data;
		metafile = null;
	}

	@Override
	public void draw(MarkupBean markupBean, CGraphics2D g)
	{
		Messages.msg("Drawing UDEGeneric " + name + " with " + markupBean + ", " + g);
		// Without bounds there is no target area, so nothing is drawn.
		if (bounds == null) {
			Messages.debugMsg("UDEGeneric has no bbox");
			return;
		}

		if (metafileData == null) {
			g.draw(bounds.to2DPolygon(null));
		}
		else {
			if (metafile == null) {
				Messages.msg("Creating metafile");
				metafile = MetaFactory.createMetafile(0);
				// The metafile stays cached even if playing it later fails, so a failing file is
				// rebuilt only after setUdeMetafileData.
				metafile.setFile(metafileData, 0);
			}

			if (metafile != null) {
				PAN_CtlRange rect = new PAN_CtlRange(bounds);

				Messages.msg("Painting metafile " + metafile);

				// Flip the target rectangle when its y direction is opposite to the page's.
				if (markupBean.getPageSize().height() * rect.height() < 0) {
					rect.swapY();
				}
				try {
					metafile.play(g, rect, createRenderSettings(markupBean));
				}
				catch (Exception e) {
					Messages.debugMsg("Failed to render WMF", e);
				}
			}
		}
	}

	@Override
	public boolean isReached(PAN_CtlRange range)
	{
		if (bounds != null) {
			return bounds.intersects(range);
		}
		return false;
	}

	@Override
	public boolean isHit(PAN_CtlPoint point)
	{
		if (bounds != null) {
			return bounds.contains(point);
		}
		return false;
	}

	@Override
	public boolean hasRectangularShape()
	{
		if (bounds == null) {
			return false;
		}
		return true;
	}

	@Override
	public boolean hasSquareShape()
	{
		// Width and height are compared exactly, so a 10 by 10.0001 box is not square.
		if (bounds != null && bounds.getWidth() == bounds.getHeight()) {
			return true;
		}
		return false;
	}

	@Override
	public PAN_CtlRange getBoundingRect()
	{
		if (bounds != null) {
			return new PAN_CtlRange(bounds);
		}
		return null;
	}

	@Override
	public void setBoundingRect(PAN_CtlRange bbox)
	{
		// Only the first non-null rectangle is kept; later calls, including those through
		// setUdeBBox, leave the bounds unchanged.
		if (bbox != null && bounds == null) {
			bounds = new PAN_CtlRange(bbox);
		}
	}

	@Override
	public PAN_CtlPolygon getControlPoints()
	{
		return null;
	}

	@Override
	public void setControlPoints(PAN_CtlPolygon pts)
	{
	}

	@Override
	public UDEDesigner copyEntity()
	{
		return new GenericUde(this);
	}

	@Override
	public boolean fire()
	{
		return false;
	}

	@Override
	public boolean edit()
	{
		return false;
	}

	@Override
	public void read(ConvertedInputStream stream)
		throws IOException
	{
		if (data == null) {
			throw new IOException("Did not specify ude size");
		}

		// A single read must fill the whole record, so with a 16-byte record a read that returns
		// 12 bytes counts as truncation.
		if (stream.read(data) != data.length) {
			throw new IOException("Ude was truncated");
		}
	}

	@Override
	public void write(ConvertedOutputStream stream)
		throws IOException
	{
		if (data == null) {
			throw new IOException("No ude data to write");
		}
		stream.write(data);
	}

	/**
	 * The metafile is scaled and clipped to the target rectangle over the graphics source's
	 * background.
	 */
	private RenderSettings createRenderSettings(MarkupBean markupBean) {
		RenderSettings settings = new RenderSettings();

		settings.setBackground(markupBean.getGraphicsSource().getBackground());
		settings.setScaled(true);
		settings.setClipped(true);

		return settings;
	}
}
