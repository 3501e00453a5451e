package com.melsanor.geom3d.pmi;

import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.PickContext;
import com.melsanor.core.PAN_CtlPoint;

import java.util.Enumeration;
import java.util.Map;

/**
 * Base class of the visitors that walk the primitives of a PMI entity. A SinglePoint of type 7
 * opens an instance (group) whose value gives the number of nested primitives that follow it in
 * the enumeration; each open instance keeps its render settings on a stack of ContactResults.
 */
public abstract class CurveWalker implements PrimitiveVisitor
{
	/** Mode: vue coordinates. */
	protected static final int VUE_COORDS = 1;
	/** Mode: view coordinates. */
	protected static final int VIEW_COORDS = 2;
	/** Mode: vue coordinates with a depth offset. */
	protected static final int VUE_COORDS_ON_TOP = 3;
	/** Mode: no base transform. */
	protected static final int NO_BASE_TRANSFORM = 4;

	/**
	 * This tag is shared by every ContactResult this walker creates.
	 */
	private static final SentinelTag TAG = new SentinelTag();

	/** Settings outside of any instance. */
	private static final RenderSettings DEFAULT_SETTINGS = new RenderSettings(1);

	private final ResultStack results = new ResultStack(this);
	/**
	 * This is always the settings of the innermost open instance, or DEFAULT_SETTINGS when none is
	 * open.
	 */
	private RenderSettings settings = DEFAULT_SETTINGS;
	private Enumeration children;
	private MeshGeometry mesh;
	private PickContext context;
	private int mode;

	/**
	 * When true, instances install their own render settings for their children.
	 */
	protected boolean inheritsTransform;

	protected CurveWalker(Enumeration primitives, MeshGeometry mesh, boolean inheritsTransform, PickContext context, int mode)
	{
		this.inheritsTransform = inheritsTransform;
		walk(primitives, mesh, context, mode);
	}

	protected CurveWalker(boolean inheritsTransform)
	{
		this.inheritsTransform = inheritsTransform;
		// No primitives are set, so enterInstance returns null until walk runs.
		this.mode = VUE_COORDS;
	}

	/**
	 * Sets the primitives to walk; must run before any visit.
	 */
	protected final void walk(Enumeration primitives, MeshGeometry mesh, PickContext context, int mode)
	{
		this.children = primitives;
		this.mesh = mesh;
		this.context = context;
		this.mode = mode;
	}

	protected final MeshGeometry getMesh()
	{
		return mesh;
	}

	protected final PickContext getContext()
	{
		return context;
	}

	protected final int getMode()
	{
		return mode;
	}

	protected final RenderSettings currentSettings()
	{
		return settings;
	}

	protected final void applySettings(RenderSettings settings)
	{
		// Passing null restores the settings used outside any instance.
		this.settings = (settings == null) ? DEFAULT_SETTINGS : settings;
	}

	/**
	 * Returns the render properties the entity stores for the group, or null.
	 */
	protected Map findSettings(SinglePoint group)
	{
		// Without a mesh, no group has stored properties.
		Object prop = (mesh == null) ? null : mesh.lookup(GeomEntity.CUSTOM_ATTRIBUTE, group.getId());
		return (prop instanceof Map) ? (Map) prop : null;
	}

	/**
	 * Builds the settings of a group from its stored properties, then lets the render mode pick the
	 * preferred display mode (1048576: shaded or hidden, 2097152: surface or wire).
	 */
	protected RenderSettings createSettings(SinglePoint group, int renderMode, RenderSettings reuse)
	{
		Map props = findSettings(group);
		// An existing reuse object is filled in place rather than replaced.
		if (props == null)
		{
			if (reuse == null)
				reuse = new RenderSettings(1);
			else
				reuse.reset(1);
		}
		else
		{
			if (reuse == null)
				reuse = new RenderSettings(props);
			else
				reuse.loadFrom(props);
		}
		// Any other render mode keeps the mode taken from the properties. If neither preferred
		// mode is allowed, the mode is also left unchanged.
		switch (renderMode)
		{
		case 1048576:
			if (reuse.isAllowed(RenderSettings.MODE_HIDDEN))
				reuse.setMode(RenderSettings.MODE_HIDDEN);
			else if (reuse.isAllowed(RenderSettings.MODE_SHADED))
				reuse.setMode(RenderSettings.MODE_SHADED);
			break;
		case 2097152:
			if (reuse.isAllowed(RenderSettings.MODE_SURFACE))
				reuse.setMode(RenderSettings.MODE_SURFACE);
			else if (reuse.isAllowed(RenderSettings.MODE_WIRE))
				reuse.setMode(RenderSettings.MODE_WIRE);
			break;
		}
		return reuse;
	}

	/**
	 * Opens an instance. Returns null, and pushes nothing, when the group has no nested primitives
	 * or nothing is being walked; otherwise the result must be closed with exitInstance.
	 */
	protected ContactResult enterInstance(SinglePoint group, PAN_CtlPoint cp, PAN_CtlPoint sr)
	{
		// A group with a value of 0 or less has no nested primitives, so nothing is opened.
		if (group.getValue() <= 0 || children == null)
			return null;
		// A result from the stack is reused when one is available; a new one is made only when
		// none is given.
		ContactResult result = ResultStack.takeAvailableOf(results);
		if (result == null)
			result = new ContactResult(this, TAG);
		// A reused result may still hold the transform and scale of an earlier instance.
		result.setTransform(null);
		ContactResult.setScaleOf(result, 1.0);
		RenderSettings groupSettings = ContactResult.settingsOf(result);
		// The values are copied into the result's own settings object, so changes inside the group
		// never reach the parent's settings.
		if (inheritsTransform)
			groupSettings.copyFrom(createSettings(group, mode, null));
		else
			groupSettings.copyFrom(settings);
		results.push(result);
		settings = groupSettings;
		return result;
	}

	/**
	 * Visits the primitives nested in the group; stops early when the enumeration runs out.
	 */
	protected void walkInstance(SinglePoint group)
	{
		int count = group.getValue();
		// Nested primitives are read from the same shared enumeration. A null element is skipped
		// but still counts toward the group's value.
		for (int i = 0; i < count && children != null && children.hasMoreElements(); i++)
		{
			Primitive p = (Primitive) children.nextElement();
			if (p != null)
				p.accept(this);
		}
	}

	/**
	 * Closes the instance opened by the last successful enterInstance.
	 */
	protected void exitInstance()
	{
		// This must be called once for each non-null enterInstance, or the parent's settings are
		// not restored.
		results.pop();
		ContactResult top = results.peek();
		settings = (top == null) ? DEFAULT_SETTINGS : ContactResult.settingsOf(top);
	}
}
