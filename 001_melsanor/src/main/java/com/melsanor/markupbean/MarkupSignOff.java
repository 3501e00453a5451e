/*
 * Represents a sign-off markup: a rectangle that draws an optional metafile symbol and a text
 * block with an author name and a date, and that keeps a history string with one line per state
 * change. When the entity is created, it loads the symbol bytes named in the profile, builds the
 * text and opens the sign-off dialog. The dialog's chosen state goes through setState, which
 * stamps modifiedTime, rebuilds the text for state 0 and appends a history line. Layout is
 * deferred: setEntitySpec sets needsBoundsUpdate, and drawShape redoes the symbol and text bounds
 * on the next draw or when the view scale changes.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.SignOffDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class MarkupSignOff
	extends MarkupRectangle
{
	/**
	 * Key read from the "Markup Options" profile section to get the name of the symbol resource.
	 */
	private static final String signOffFileKey = "SIGNOFFFILE";
	/**
	 * hh is the 12-hour clock, so the a marker is needed to tell morning from afternoon; z adds
	 * the time zone.
	 */
	private static final String dateTimePattern = "yyyy/MM/dd, hh:mm:ss a z";

	/**
	 * Created on first access through getText, and replaced whenever the displayed content must be
	 * rebuilt.
	 */
	private MarkupText text = null;
	/**
	 * Built lazily by getOrCreateSymbol, and only when metafileData is non-null.
	 */
	private MarkupSymbol symbol = null;

	/**
	 * A null value means no symbol, which also switches buildTextContent to its unlabelled text
	 * layout.
	 */
	private byte[] metafileData = null;

	/**
	 * Milliseconds in memory, but write stores whole seconds, so 12345 ms reads back as 12000.
	 */
	private long createdTime = System.currentTimeMillis();
	private long modifiedTime = System.currentTimeMillis();

	/**
	 * Stays -1 until the first setState; isActive treats -1 and 0 as visible.
	 */
	private int state = -1;
	private short version = (short) 1;

	/**
	 * Each entry is terminated by a newline by appendHistoryEntry.
	 */
	private String history = "";

	/**
	 * Created once by getDateFormat and shared by every instance.
	 */
	private static SimpleDateFormat sharedDateFormat = null;

	/**
	 * Lets drawShape lay out the symbol and text once after a new spec is applied.
	 */
	private boolean needsBoundsUpdate = false;

	/**
	 * drawShape compares the current view scale with this value and lays out again when they
	 * differ.
	 */
	private double lastScale = -1;

	public MarkupSignOff()
	{
	}

	/**
	 * The text gets its own MarkupText copy, while metafileData refers to the same array; symbol
	 * is left null and is rebuilt on demand by getOrCreateSymbol.
	 */
	public MarkupSignOff(MarkupSignOff a_entity)
	{
		super(a_entity);
		text = new MarkupText(a_entity.text);
		metafileData = a_entity.metafileData;
		createdTime = a_entity.createdTime;
		modifiedTime = a_entity.modifiedTime;
		state = a_entity.state;
		version = a_entity.version;
		history = a_entity.history;
		needsBoundsUpdate = a_entity.needsBoundsUpdate;
		lastScale = a_entity.lastScale;
	}

	public MarkupSignOff(MarkupEntitySpec spec)
	{
		setEntitySpec(spec);
	}

	/**
	 * Applies the spec to both the rectangle and its text; a SignOffSpec also supplies the text
	 * string, the metafile bytes, the state and the history. The text extents are then copied back
	 * into this entity's spec, and the layout is left to drawShape.
	 */
	public void setEntitySpec(MarkupEntitySpec spec)
	{
		super.setEntitySpec(spec);
		getText().setEntitySpec(spec);

		// Same alignment value that createText sets, so the text keeps one alignment however it
		// was created.
		getText().setAlignment(3);

		if (spec instanceof SignOffSpec)
		{
			SignOffSpec signOffSpec = (SignOffSpec)spec;
			TextSpec textSpec = signOffSpec.getTextSpec();
			getText().setText(textSpec.getText());

			metafileData = signOffSpec.getMetafileData();
			state = signOffSpec.getState();
			history = signOffSpec.getHistory();
		}

		this.spec.setTextWidth(getText().spec.getTextWidth());
		this.spec.setTextHeight(getText().spec.getTextHeight());

		needsBoundsUpdate = true;
	}

	public MarkupEntityImpl copyEntity()
	{
		return new MarkupSignOff(this);
	}

	/**
	 * Packs copies of the rectangle and the text spec together with the metafile bytes, history
	 * and state, which is everything setEntitySpec reads back from a SignOffSpec.
	 */
	public MarkupEntitySpec getFullEntitySpec()
	{
		TextSpec textSpec = (TextSpec) getText().getFullEntitySpec();
		PAN_Rectangle boundingRect = null;
		if (getRectangle() != null)
		{
			boundingRect = new PAN_Rectangle(getRectangle());
		}
		SignOffSpec spec = new SignOffSpec(
			this.spec, boundingRect, textSpec, metafileData);
		spec.setHistory(getHistory());
		spec.setState(getState());

		return spec;
	}

	/**
	 * Returns to state -1 and drops the text and symbol so they are recreated on next access.
	 */
	public void initEntity()
	{
		super.initEntity();
		state = -1;
		text = null;
		metafileData = null;
		symbol = null;
		createdTime = System.currentTimeMillis();
		modifiedTime = System.currentTimeMillis();
		history = "";
		needsBoundsUpdate = false;
	}

	/**
	 * Entities in inactive states cannot be picked. The point is projected to 2D and grown into a
	 * handle-sized rectangle, so a click near the edge still hits.
	 */
	public boolean isEntityHit(PAN_CtlPoint a_ptHitTest)
	{
		if (!isActive())
		{
			return false;
		}
		PAN_CtlPoint ptHitTest = new PAN_CtlPoint(a_ptHitTest);

		getMarkupBean().projectTo2D(ptHitTest);

		PAN_Rectangle src = createHandleRectangle(ptHitTest);

		return getRectangle().intersects(src);
	}

	public boolean isEntityReached(PAN_CtlRange a_LogicalRange)
	{
		if (!isActive())
		{
			return false;
		}
		PAN_Rectangle src = rangeToRectangle(a_LogicalRange);

		return getRectangle().intersects(src);
	}

	/**
	 * Fits the symbol to the full range and the text to an inner box. For example, a range 110
	 * wide and 90 tall is inset by 10 on the left and right and by 30 at the top and bottom, which
	 * leaves 90 by 30 for the text. Without a symbol the text gets the whole range. Under view
	 * rotation the text range is instead rebuilt by computeRotatedTextRange.
	 */
	public void setEntityBoundingRect(PAN_CtlRange range)
	{
		super.setEntityBoundingRect(range);

		MarkupSymbol symbol = getOrCreateSymbol();
		if (symbol != null)
		{
			symbol.setEntityBoundingRect(range);
			range = new PAN_CtlRange(range);
			double width = range.width();
			double height = range.height();
			// Inset by 1/11 of the width on each side
			range.min.x = range.min.x + width / 11;
			range.max.x = range.max.x - width / 11;
			// Keep the middle third vertically
			range.min.y = range.min.y + height / 3;
			range.max.y = range.max.y - height / 3;
		}
		// Compute text range
		if (getMarkupBean().getRotationAngle() != 0.0)
		{
			range = computeRotatedTextRange(range);
			getText().setEntityBoundingRect(range);
		} else
		{
			getText().setEntityBoundingRect(range);
		}
	}

	/**
	 * Measures the range in device units, swaps width and height for a rounded angle of 90 or 270,
	 * and keeps them for 0, 180 and every other angle (45 keeps the unrotated extents). It then
	 * pads the box, converts it to world units and places its left edge just inside the range,
	 * centred vertically.
	 */
	private PAN_CtlRange computeRotatedTextRange(PAN_CtlRange range)
	{
		PAN_Rectangle pageRect = new PAN_Rectangle(range);
		getMarkupBean().worldToDevice(pageRect);
		double textHeight;
		double textWidth;
		if (((int) Math.round(getMarkupBean().getRotationAngle()) % 90) == 0)
		{
			textWidth = pageRect.getWidth();
			textHeight = pageRect.getHeight();

			switch ((int) Math.round(getMarkupBean().getRotationAngle()))
			{
				case 90 :
				case 270 :
					textHeight = pageRect.getWidth();
					textWidth = pageRect.getHeight();
					break;
				default :
					break;
			}
		} else
		{
			// Non-orthogonal angles keep the unrotated extents
			textWidth = pageRect.getWidth();
			textHeight = pageRect.getHeight();
		}
		// Starting at x 0 with y centred on 0 means the later translation puts the box's left edge
		// and vertical centre on the insertion point.
		PAN_Rectangle devTextRect =
			new PAN_Rectangle(0, -0.5 * textHeight, textWidth, textHeight);
		// Adds 3 units on the left and top and widens and heightens the box by 3, or heightens it
		// by 8 for underlined text. A 100 by 20 box becomes 103 by 23, placed at (-3, -13).
		final double margin = 3;
		double trailingMargin = margin;
		if ((text != null)
			&& (text.getFont() != null)
			&& (text.getFont().isUnderline()))
		{
			trailingMargin += 5;
		}
		devTextRect.setRectangle(
			devTextRect.getX() - margin,
			devTextRect.getY() - margin,
			devTextRect.getWidth() + margin,
			devTextRect.getHeight() + trailingMargin);

		// The device origin, converted to world units, is added to the insertion point below,
		// because the converted box carries that same origin offset.
		PAN_CtlPoint ctlPt = new PAN_CtlPoint(0, 0, 0);

		// Device units
		PAN_Rectangle rotatedTextRect = new PAN_Rectangle(devTextRect);
		// World units
		getMarkupBean().deviceToWorld(rotatedTextRect);
		// Device origin in world coords
		getMarkupBean().deviceToWorld(ctlPt);
		// form margin to the insertion point
		double deltaX = range.getWidth() / (10.0 * 3.0);

		// deltaX is one thirtieth of the range width, so a range 300 wide starts the text 10 units
		// in from its left edge.
		PAN_CtlPoint rotatedInsertionPt = new PAN_CtlPoint(range.getMinX() + deltaX, range.getCenterY());
		rotatedInsertionPt.offset(ctlPt);
		rotatedTextRect.translate(rotatedInsertionPt);
		// Compute text range
		return new PAN_CtlRange(rotatedTextRect.getMin(), rotatedTextRect.getMax());
	}

	/**
	 * Corners in the order min-min, max-min, max-max, min-max, mapped to device space and through
	 * the page transform; the result is null when the page is not transformed.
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
	 * Types 0 to 3 are corner drags: the dragged corner and its diagonal opposite (0 with 2, 1
	 * with 3) span the new rectangle. Any other type moves the rectangle's origin to the first
	 * point and keeps its size.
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
			} else
			{
				opposite = a_ptType + 2;
			}
			points.addPoint(a_Points.points[a_ptType]);
			points.addPoint(a_Points.points[opposite]);
			getMarkupBean().projectTo2D(points);
			setBoundingRect(points.getBounds());
			return;
		} else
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

	/**
	 * Converts a copy, so the stored rectangle stays in world units.
	 */
	public PAN_CtlRange getEntityDeviceBoundingRect()
	{
		PAN_CtlRange bounds = new PAN_CtlRange(getRectangle());
		getMarkupBean().worldToDevice(bounds);
		return bounds;
	}

	/**
	 * The order matters: the metafile has to be loaded before the text is forced anew, because
	 * hasMetafileData selects the text layout. defaultFire then opens the dialog, and leaving
	 * state -1 logs the creation entry.
	 */
	protected void notifyCreationSucceeded()
	{
		loadSignOffFile();
		MarkupText text = getOrCreateText(true);

		text.setInsertionPoint(getRectangle().getCenter());
		text.setEntityBoundingRect(new PAN_CtlRange(getRectangle()));

		setAuthorName(getMarkupBean().getAuthorName());

		defaultFire();

		super.notifyCreationSucceeded();
	}

	public boolean isFireable()
	{
		return true;
	}

	/**
	 * Returns true only when the dialog closes on a different state, which setState then records
	 * in history.
	 */
	public boolean defaultFire()
	{
		// Show dialog with state, creation and modification dates, author, history
		SignOffDialog dialog =
			new SignOffDialog(getParentFrame(), getState());

		dialog.setAuthorName(getAuthorName());
		dialog.setCreationDate(createdTime);
		dialog.setModificationDate(modifiedTime);
		dialog.setHistory(getHistory());
		// Actions are enabled only when the entity is writable and the current user is its author.
		dialog.setActionEnabled(
			!isReadOnly()
				&& getAuthorName()
					.equals(getMarkupBean().getAuthorName()));
		dialog.show();

		boolean stateChanged = dialog.getState() != getState();

		if (stateChanged)
		{
			setState(dialog.getState());
		}

		return stateChanged;
	}

	public boolean isEntityXorable()
	{
		return getText().isXorable();
	}

	/**
	 * The states shown are -1 and 0; any other state hides the entity from drawing and hit tests.
	 */
	private boolean isActive()
	{
		return (getState() == -1) || (getState() == 0);
	}

	public boolean isFilled()
	{
		return false;
	}

	/**
	 * Lays out again on the first draw after setEntitySpec and after any scale change. The symbol
	 * and text are drawn only while no update is pending.
	 */
	public void drawShape(CGraphics2D graphics)
	{
		if (!isActive())
		{
			return;
		}

		PAN_Rectangle r = getRectangle();

		if ((r == null) || r.isEmpty())
		{
			return;
		}

		double scale = getMarkupBean().getScale();

		if (needsBoundsUpdate)
		{
			needsBoundsUpdate = false;
			setEntityBoundingRect(getEntityBoundingRect());
			lastScale = scale;
		} else
		{
			if (scale != lastScale)
			{
				setEntityBoundingRect(getEntityBoundingRect());
				lastScale = scale;
			}
		}

		super.drawShape(graphics);

		if (!isUpdatePending())
		{
			MarkupSymbol symbol = getOrCreateSymbol();
			if (symbol != null)
			{
				symbol.drawShape(graphics);
			}

			// The insertion point is shifted by the text's own height in y, then restored, so the
			// stored position is left as it was.
			if (getMarkupBean().getPageTransform().isTransformed())
			{
				// Installed
				PAN_CtlPoint originalInsertionPt = getText().getInsertionPoint();
				getText().setInsertionPoint(originalInsertionPt.x,
					originalInsertionPt.y - getText().getEntityBoundingRect().getHeight());
				getText().drawShape(graphics);
				getText().setInsertionPoint(originalInsertionPt);
			} else
			{
				// Not installed
				getText().drawShape(graphics);
			}

		}
	}

	/**
	 * Gets the tooltipText attribute of the MarkupSignOff object
	 *
	 * @param a_viewId view id
	 * @return The tooltipText value
	 */
	public String getTooltipText(int a_viewId)
	{
		return getText().getTooltipText(a_viewId);
	}

	public String getDisplayName()
	{
		return getLocalizedString("SIGNOFF");
	}

	public boolean isRotationEnabled()
	{
		return getText().isRotationEnabled();
	}

	public double getRotationAngle()
	{
		return getText().getRotationAngle();
	}

	/**
	 * Does nothing until a spec and a rectangle exist; an exception from the text is shown as a
	 * message instead of being thrown.
	 */
	public void setRotationAngle(double degrees)
	{
		try
		{
			if (spec == null || getRectangle() == null)
			{
				return;
			}

			getText().setRotationAngle(degrees);
		} catch (Exception e)
		{
			Messages.msg("Invalid text!");
		}
	}

	/**
	 * Gets the state attribute of the MarkupSignOff object
	 *
	 * @return The state value
	 */
	public int getState()
	{
		return state;
	}

	/**
	 * Sets the state attribute of the MarkupSignOff object
	 *
	 * @param newState The new state value
	 */
	public void setState(int newState)
	{
		// Setting the same state adds no history entry. Leaving -1 logs CREATED_BY and keeps
		// modifiedTime; later changes stamp modifiedTime, and a change to 0 also rebuilds the text
		// so it shows that modification date.
		if (state == newState)
		{
			return;
		}

		int oldState = state;
		state = newState;

		String actionLabel = null;
		if (oldState == -1)
		{
			actionLabel = getLocalizedString("CREATED_BY");
		} else
		{
			modifiedTime = System.currentTimeMillis();

			switch (state)
			{
				case 0 :
					actionLabel = getLocalizedString("APPROVED_BY");
					text.setText(buildTextContent(hasMetafileData()));
					break;
				case 1 :
					actionLabel = getLocalizedString("RESCINDED_BY");
					break;
				case 2 :
					actionLabel = getLocalizedString("DROPPED_BY");
					break;
			}
		}

		// Each entry fills the SIGNOFF_HISTORY_MSG pattern with the action label, the current user
		// and modifiedTime in the shared format.
		MessageFormat format =
			new MessageFormat(getLocalizedString("SIGNOFF_HISTORY_MSG"));

		Object[] args =
			new String[]
			{
				actionLabel,
				getMarkupBean().getAuthorName(),
				getDateFormat().format(new Date(modifiedTime)),
				};

		appendHistoryEntry(format.format(args));
	}

	/**
	 * Gets the history attribute of the MarkupSignOff object
	 *
	 * @return The history value
	 */
	public String getHistory()
	{
		return history;
	}

	/**
	 * Sets the history attribute of the MarkupSignOff object
	 *
	 * @param history The new history value
	 */
	public void setHistory(String history)
	{
		this.history = history;
	}

	private void appendHistoryEntry(String entry)
	{
		history += entry + "\n";
	}

	/**
	 * Centred on the rectangle, so getRectangle must be set before the first call.
	 */
	private MarkupText createText(boolean hasMetafileData)
	{
		String contents = buildTextContent(hasMetafileData);
		TextSpec textSpec =
			new TextSpec(this.spec.getMarkupBean(),
			getRectangle().getCenter(), contents);
		textSpec.setAlignment(3);

		return new MarkupText(textSpec);
	}

	/**
	 * Uses the bean's author when none is set. It takes the creation time, or the modification
	 * time in state 0. With a metafile it builds three labelled lines; without one it gives the
	 * author and then the date and time, which the newline inside the pattern splits.
	 */
	private String buildTextContent(boolean hasMetafileData)
	{
		String authorName = getAuthorName();
		if (authorName == null)
		{
			authorName = getMarkupBean().getAuthorName();
		}

		StringBuffer signOffText = new StringBuffer();

		long time = createdTime;
		String dateResKey = "DATE_CREATED";
		String timeResKey = "TIME_CREATED";

		if (state == 0)
		{
			time = modifiedTime;
			dateResKey = "DATE_MODIFIED";
			timeResKey = "TIME_MODIFIED";
		}

		if (hasMetafileData)
		{
			signOffText.append(getLocalizedString("APPROVED_BY") + ": ");
			signOffText.append(authorName);
			signOffText.append("\n");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

			Date date = new Date(time);

			signOffText.append(getLocalizedString(dateResKey) + ": ");
			signOffText.append(dateFormat.format(date));
			// change the format
			signOffText.append("\n");
			dateFormat.applyPattern("hh:mm:ss a z");
			signOffText.append(getLocalizedString(timeResKey) + ": ");
			signOffText.append(dateFormat.format(date));
		} else
		{
			signOffText.append(authorName);
			signOffText.append("\n");

			DateFormat dateFormat =
				new SimpleDateFormat("yyyy/MM/dd\nhh:mm:ss a z");
			signOffText.append(dateFormat.format(new Date(time)));
		}

		return signOffText.toString();
	}

	public MarkupText getText()
	{
		return getOrCreateText(false);
	}

	/**
	 * forceNew discards the cached text; creation uses it so the text matches the newly loaded
	 * metafile.
	 */
	private MarkupText getOrCreateText(boolean forceNew)
	{
		if ((text == null) || forceNew)
		{
			text = createText(hasMetafileData());
		}
		return text;
	}

	private boolean hasMetafileData()
	{
		return (metafileData != null) ? true : false;
	}

	/**
	 * Built once from the current rectangle and made non-isotropic so it stretches to fill the
	 * rectangle; later resizing reaches it through setEntityBoundingRect.
	 */
	private MarkupSymbol getOrCreateSymbol()
	{
		if ((metafileData != null) && (symbol == null))
		{
			SymbolSpec spec =
				new SymbolSpec(
					getMarkupBean(),
					getRectangle(),
					"SignOffSymbol",
					metafileData);

			symbol = new MarkupSymbol(spec);
			symbol.setIsotropic(false);
		}
		return symbol;
	}

	/**
	 * When no resource string is found, the key itself is shown.
	 */
	private String getLocalizedString(String key)
	{
		String value = Resources.loadMrkDialogString(key);
		if (value == null)
		{
			value = key;
		}
		return value;
	}

	/**
	 * Any exception while looking up or loading the bytes leaves metafileData null, so the
	 * sign-off is created without a symbol.
	 */
	private void loadSignOffFile()
	{
		try
		{

			String metafileName =
				getMarkupBean().getProfile().getString(
					"Markup Options",
					signOffFileKey,
					null);

			if (metafileName != null)
			{
				metafileData = getMarkupBean().getPropertyHolder().getBytes(metafileName);

			}

		} catch (Exception e)
		{
			metafileData = null;
		}
	}

	public int getEntityType()
	{
		return 25;
	}

	public String getUDEName()
	{
		return "ude_signoff.dll";
	}

	private boolean isPageHeightNegative()
	{
		return (getMarkupBean().getPageSize().height() < 0) ? true : false;
	}

	/**
	 * Record layout: a leading int 0, the min and max corners (with y swapped when the page height
	 * is negative), author, created and modified seconds, state as a short, and metafile length
	 * with bytes (0 when none or empty). Then come the version as a short, the history length as a
	 * short and the history string.
	 */
	public void write(ConvertedOutputStream out) throws IOException
	{

		out.writeInt(0);

		PAN_CtlRange rect = new PAN_CtlRange(getRectangle());
		if (isPageHeightNegative())
		{
			rect.swapY();
		}

		out.writePoint(rect.min);
		out.writePoint(rect.max);

		writeString(out, getAuthorName());

		// Integer division drops the milliseconds.
		out.writeInt((int) (createdTime / 1000));
		out.writeInt((int) (modifiedTime / 1000));
		out.writeShort((short) state);
		if (metafileData != null && metafileData.length > 0)
		{
			out.writeInt(metafileData.length);
			out.write(metafileData);
		} else
		{
			out.writeInt(0);
		}
		out.writeShort(version);
		out.writeShort(history.length());
		writeString(out, history);

	}

	/**
	 * The leading int is read and discarded before the base class reads its own fields.
	 */
	public void read(ConvertedInputStream in) throws IOException
	{
		int skip = in.readInt();

		super.read(in);

		String authorName = readString(in);

		// Removes one trailing newline, so "Ann\n" becomes "Ann"; a lone "\n" is kept because the
		// length must exceed 1.
		if (authorName != null
			&& authorName.length() > 1
			&& authorName.endsWith("\n"))
		{
			authorName = authorName.substring(0, authorName.length() - 1);
		}
		setAuthorName(authorName);

		long tempCreatedTime = (long) in.readInt();
		long tempModifiedTime = (long) in.readInt();
		createdTime = tempCreatedTime * 1000;
		modifiedTime = tempModifiedTime * 1000;

		state = (int) in.readShort();

		// Copies in chunks of at most 8192 bytes, so 20000 bytes arrive as 8192, 8192 and 3616. It
		// stops when a read returns nothing and throws MarkupIOException on a short total. A size
		// of zero or less keeps the current metafileData.
		int metafileDataSize = in.readInt();
		if (metafileDataSize > 0)
		{
			ByteArrayOutputStream data =
				new ByteArrayOutputStream(Math.min(metafileDataSize, 8192));
			byte[] buffer = new byte[Math.min(metafileDataSize, 8192)];

			int totalBytesRead = 0;
			int bytesRead = 0;
			do
			{
				bytesRead =
					in.read(
						buffer,
						0,
						Math.min(buffer.length, metafileDataSize - totalBytesRead));
				if (bytesRead > 0)
				{
					data.write(buffer, 0, bytesRead);
					totalBytesRead += bytesRead;
				}
			} while ((totalBytesRead < metafileDataSize) && (bytesRead > 0));

			if (totalBytesRead != metafileDataSize)
			{
				throw new MarkupIOException(
					"Wrong metafile size. Got "
						+ totalBytesRead
						+ " expecting "
						+ metafileDataSize);
			}
			metafileData = data.toByteArray();
		}

		version = in.readShort();
		// Discards the history length that write puts before the history string.
		in.readShort();

		history = readString(in);

		// Rebuilt so the text layout matches whether metafile bytes were read.
		text = createText(hasMetafileData());
	}

	boolean isPasteAllowed()
	{
		return false;
	}

	/**
	 * Lazily creates one formatter that all instances share.
	 */
	private DateFormat getDateFormat()
	{
		if (sharedDateFormat == null)
		{
			sharedDateFormat = new SimpleDateFormat(dateTimePattern);
		}
		return sharedDateFormat;
	}
}
