/*
 * Draws a metafile held as a byte array into the entity's rectangle, either keeping the metafile's
 * proportions or stretching it. The bytes come from a SymbolSpec or from read, and are parsed into
 * a WmfReader only on the first draw; setEntitySpec and read clear that cached reader so new bytes
 * are parsed again. Every point-editing callback aborts creation, and defaultFire lets the user
 * switch the scaling mode through a dialog.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.ScalingDialog;
import com.melsanor.wmf.WmfParser;
import com.melsanor.wmf.WmfReader;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class MarkupSymbol extends MarkupRectangle
	implements PolylineEditor
{

	private String metafileName = null;
	private byte[] metafileData = null;

	/**
	 * The parsed form of metafileData, cached by drawShape and excluded from Java serialization.
	 */
	private transient WmfReader renderedMetafile = null;

	/**
	 * true keeps the metafile's proportions when drawing; MarkupSignOff sets false so the symbol
	 * stretches.
	 */
	private boolean isotropic = true;

	public MarkupSymbol()
	{
	}

	public MarkupSymbol(MarkupEntitySpec spec)
	{
		setEntitySpec(spec);
	}

	/**
	 * The copy shares the byte array and the parsed reader with its source.
	 */
	public MarkupSymbol(MarkupSymbol a_entity)
	{
		super(a_entity);
		setFilename(a_entity.getFilename());
		metafileData = a_entity.metafileData;
		renderedMetafile = a_entity.renderedMetafile;
		isotropic = a_entity.isotropic;
	}

	public MarkupEntityImpl copyEntity()
	{
		return new MarkupSymbol(this);
	}

	public boolean isFilled()
	{
		return true;
	}

	public void setIsotropic(boolean isotropic)
	{
		this.isotropic = isotropic;
	}

	public boolean getIsotropic()
	{
		return isotropic;
	}

	public boolean isRotationEnabled()
	{
		return true;
	}

	public boolean isFreeRotationEnabled()
	{
		return true;
	}

	public String getFilename()
	{
		return metafileName;
	}

	public void setFilename(String name)
	{
		metafileName = name;
	}

	/**
	 * A SymbolSpec replaces the name, bytes, scaling mode and rotation, and clears the cached
	 * reader so the new bytes get parsed.
	 */
	public void setEntitySpec(MarkupEntitySpec spec)
	{
		super.setEntitySpec(spec);

		if (spec instanceof SymbolSpec)
		{
			SymbolSpec symbolSpec = (SymbolSpec)spec;
			metafileName = symbolSpec.getMetafileName();
			metafileData = symbolSpec.getMetafileData();
			renderedMetafile = null;
			isotropic = symbolSpec.isIsotropic();
			setRotationAngle(symbolSpec.getRotationAngle());
		}
	}

	/**
	 * Unlike the copy constructor, the spec gets its own copies of the name and bytes, so changes
	 * to the spec leave this entity unchanged.
	 */
	public MarkupEntitySpec getFullEntitySpec()
	{
		PAN_Rectangle boundingRect = null;
		if (getRectangle() != null)
		{
			boundingRect = new PAN_Rectangle(getRectangle());
		}

		String fileName = null;
		if (metafileName != null)
		{
			fileName = new String(metafileName);
		}

		byte[] copiedMetafileData = null;
		if (metafileData != null)
		{
			int length = metafileData.length;
			copiedMetafileData = new byte[length];
			if (length > 0)
			{
				System.arraycopy(metafileData, 0, copiedMetafileData, 0, length);
			}
		}

		SymbolSpec spec = new SymbolSpec(
			getEntitySpec(), boundingRect, fileName, copiedMetafileData);

		spec.setRotationAngle(getRotationAngle());
		spec.setIsotropic(isotropic);

		return spec;
	}

	byte[] getMetafileData()
	{
		return metafileData;
	}

	/**
	 * Parses against the page size on the first draw. A selected symbol is outlined with a 1.0
	 * stroke and the previous stroke is put back. The metafile is drawn into the rectangle, with
	 * the view background and the isotropic flag, only while no update is pending.
	 */
	public void drawShape( CGraphics2D graphics )
	{
		if( renderedMetafile == null )
		{
			renderedMetafile = WmfParser.parse( metafileData, spec.getMarkupBean().getPageSize() );
		}

		PAN_Rectangle r = getRectangle();
		PAN_CtlRange bounds = new PAN_CtlRange( r );

		if( isSelected() )
		{
			CStroke stroke = graphics.getStroke();
			graphics.setStroke(MarkupStrokes.createStroke(1.0));
			graphics.drawRect( bounds.min.x, bounds.min.y, bounds.width(),
					bounds.height() );
			graphics.setStroke( stroke );
		}

		if( !isUpdatePending() )
		{
			Color bg = spec.getMarkupBean().getGraphicsSource().getBackground();
			renderedMetafile.draw( graphics, bounds, bg, true, 
					isotropic );
		}
	}

	public boolean isFireable()
	{
		return true;
	}

	/**
	 * Applies the dialog's scaling mode only when it is confirmed and returns that result; an
	 * exception is printed and reported as true.
	 */
	public boolean defaultFire()
	{
		try
		{
			ScalingDialog dialog = new ScalingDialog(getParentFrame());
			dialog.setIsotropic(isotropic);
			dialog.setOwner(getMarkupBean().getGraphicsSource());
			dialog.show();

			if (dialog.getResult())
			{
				isotropic = dialog.isIsotropic();
			}
			return dialog.getResult();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Each editing callback ends in cancelPoint, which aborts creation, so move callbacks return
	 * false.
	 */
	public void addPoint(PAN_CtlPoint a_pt, int a_ptType, int a_ptIdx)
	{
		cancelPoint(a_pt, 0);
	}

	public void endPoint(PAN_CtlPoint a_pt)
	{
		cancelPoint(a_pt, 0);
	}

	public boolean movePoint(PAN_CtlPoint a_pt, int a_ptIdx)
	{
		return cancelPoint(a_pt, 0);
	}

	public boolean endMovePoint(PAN_CtlPoint a_pt, int a_ptIdx)
	{
		return cancelPoint(a_pt, 0);
	}

	public boolean cancelPoint(PAN_CtlPoint a_pt, int a_ptIdx)
	{
		notifyCreationAborted();
		return false;
	}

	public int getEntityType()
	{
		return 25;
	}

	public String getUDEName()
	{
		return "ude_sym.dll";
	}

	/**
	 * After the discarded leading int, the base fields and the name, it reads length-prefixed
	 * bytes. A negative size is rejected and zero yields an empty array; reads happen in chunks of
	 * up to 8192, and a short total throws.
	 */
	public void read(ConvertedInputStream in)
		throws IOException
	{
		int skip = in.readInt();

		super.read(in);

		metafileName = readString( in );
		renderedMetafile = null;

		int dataSize = in.readInt();
		if( dataSize < 0 )
		{
			throw new MarkupIOException( "Wrong metafile size: " + dataSize );
		}
		ByteArrayOutputStream data =
			new ByteArrayOutputStream( Math.min( dataSize, 8192 ) );
		byte[] buffer = new byte[Math.min( dataSize, 8192 )];

		int totalBytesRead = 0;
		int bytesRead = 0;
		do
		{
			bytesRead = in.read( buffer, 0, Math.min( buffer.length, dataSize -
					totalBytesRead ) );
			if( bytesRead > 0 )
			{
				data.write( buffer, 0, bytesRead );
				totalBytesRead += bytesRead;
			}
		}
		while( totalBytesRead < dataSize && bytesRead > 0 );

		if( totalBytesRead != dataSize )
		{
			throw new MarkupIOException( "Wrong metafile size.  Got " + totalBytesRead +
					"bytes and was expecting " + dataSize );
		}
		metafileData = data.toByteArray();
	}

	/**
	 * Writes a leading 0, the base fields, the name and the length-prefixed bytes, then ends with
	 * two zero ints.
	 */
	public void write(ConvertedOutputStream out)
		throws IOException
	{
		out.writeInt( 0 );

		super.write(out);

		writeString( out, metafileName );

		out.writeInt( metafileData.length );
		out.write( metafileData );

		out.writeInt( 0 );
		out.writeInt( 0 );
	}

	/**
	 * True when the page's min y is below its max y.
	 */
	protected boolean isRotationReversed()
	{
		PAN_CtlRange ctlR = getMarkupBean().getPageSize();
		return (ctlR.min.y < ctlR.max.y);
	}

	/**
	 * Returns the corners in device space through the page transform, or null when the page is not
	 * transformed.
	 */
	public PAN_CtlPolygon getEntityControlPoints()
	{
		PAN_CtlPolygon points = null;
		if (getMarkupBean().getPageTransform().isTransformed())
		{
			PAN_Rectangle src = getRectangle();
			points = new PAN_CtlPolygon(4);
			points.addPoint(src.getMinX(), src.getMinY());
			points.addPoint(src.getMaxX(), src.getMinY());
			points.addPoint(src.getMaxX(), src.getMaxY());
			points.addPoint(src.getMinX(), src.getMaxY());
			getMarkupBean().worldToDevice(points);
			getMarkupBean().getPageTransform().applyFirst(points);
		}

		return points;
	}
	
	/**
	 * Corner types 0 to 3 span the rectangle with their diagonal opposite; any other type moves
	 * the origin to the first point and keeps the size.
	 */
	public void setEntityControlPoints(PAN_CtlPolygon a_Points, int a_ptType)
	{
		if ((a_ptType >= 0) && (a_ptType <= 3))
		{
			PAN_CtlPolygon points = new PAN_CtlPolygon(2);
			int opposite;
			if (a_ptType > 1)
			{
				opposite = a_ptType - 2;
			}
			else
			{
				opposite = a_ptType + 2;
			}
			points.addPoint(a_Points.points[a_ptType]);
			points.addPoint(a_Points.points[opposite]);
			getMarkupBean().projectTo2D(points);
			setBoundingRect(points.getBounds());
			return;
		}
	 	else
		{
			PAN_Rectangle dst = new PAN_Rectangle(getRectangle());
			PAN_CtlPoint pt = a_Points.points[0];
			getMarkupBean().projectTo2D(pt);
			dst.setX(pt.x);
			dst.setY(pt.y);
			setBoundingRect(dst);
		}
	}
	
	public PAN_CtlRange getEntitiesDeviceBoundingRect()
	{
		return getEntityDeviceBoundingRect();
	}

	public PAN_CtlRange getEntityDeviceBoundingRect()
	{
		PAN_CtlRange bounds = new PAN_CtlRange(getRectangle());
		getMarkupBean().worldToDevice(bounds);
		return bounds;
	}
	
	/**
	 * Unlike the sign-off, this has no state check, so a symbol can be hit whenever its rectangle
	 * is reached.
	 */
	public boolean isEntityHit(PAN_CtlPoint a_ptHitTest)
	{
		PAN_CtlPoint ptHitTest = new PAN_CtlPoint(a_ptHitTest);

		getMarkupBean().projectTo2D(ptHitTest);

		PAN_Rectangle src = createHandleRectangle(ptHitTest);

		return getRectangle().intersects(src);
	}

	public boolean isEntityReached(PAN_CtlRange a_LogicalRange)
	{
		PAN_Rectangle src = rangeToRectangle(a_LogicalRange);

		return getRectangle().intersects(src);
	}
}
