/*
 * Maps a numeric type id to a Primitive in two ways. getPrimitive returns one of fourteen
 * instances built with the factory and reused on every call, so all callers asking for the same id
 * receive the same object and share its state. createPrimitive builds a new object on each call
 * instead. Both map ids 1 to 12 and 47 to specific classes and ids 13 to 46 to a SinglePoint made
 * with false; any other id, 48 included, gives null after an error is logged.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.util.Messages;

/**
 * Class that takes integer type id and returns
 * an instance of the appropriate primitive.
 * @see Primitive
 */
public final class PrimitiveFactory
{
	private final LineSegment linePrimitive
								= new LineSegment();

	private final ArcPrimitive circlePrimitive
								= new ArcPrimitive();

	private final SplineCurve rectanglePrimitive
								= new SplineCurve();

	private final PolylineCurve ellipsePrimitive
								= new PolylineCurve();

	private final TextPrimitive textPrimitive
								= new TextPrimitive();

	private final WeightedPoint polygonPrimitive
								= new WeightedPoint();

	private final Polyline arrowPrimitive
								= new Polyline();

	private final SinglePoint outlinePrimitive
								= new SinglePoint();

	/**
	 * Shared by every id from 13 to 46, so all of those ids return this one object.
	 */
	private final SinglePoint genericPrimitive
								= new SinglePoint(false);

	private final ConePrimitive spherePrimitive
								= new ConePrimitive();

	private final TorusPrimitive conePrimitive
								= new TorusPrimitive();

	private final PolygonPrimitive boxPrimitive
								= new PolygonPrimitive();

	private final ReferencePrimitive cylinderPrimitive
								= new ReferencePrimitive();

	private final PointCurve pointPrimitive
								= new PointCurve();

	public PrimitiveFactory()
	{
	}

	/**
	 * Returns the field itself, not a copy; getPrimitive(5) called twice yields the same
	 * TextPrimitive, so changes made through one result show in the next.
	 */
	public final Primitive getPrimitive(int typeid)
	{
		Primitive result = null;
		switch (typeid)
		{
		case 1:
			result = linePrimitive;
			break;

		case 2:
			result = circlePrimitive;
			break;

		case 3:
			result = rectanglePrimitive;
			break;

		case 4:
			result = ellipsePrimitive;
			break;

		case 5:
			result = textPrimitive;
			break;

		case 6:
			result = polygonPrimitive;
			break;

		case 7:
			result = outlinePrimitive;
			break;

		case 8:
			result = spherePrimitive;
			break;

		case 9:
			result = boxPrimitive;
			break;

		case 10:
			result = cylinderPrimitive;
			break;

		case 11:
			result = pointPrimitive;
			break;

		case 12:
			result = arrowPrimitive;
			break;

		// Ids 13 to 46 fall through to the single generic instance.
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
			result = genericPrimitive;
			break;

		case 47:
			result = conePrimitive;
			break;

		// Id 48 has its own branch with a separate message but ends with the same null result as
		// an unknown id.
		case 48:
			result = null;
			Messages.error("TODO: 3D body geometry is a new primitive need to be supported by jVue ");
			break;

		default:
			result = null;
			Messages.error("Unknown primitive " + typeid);
		}

		return result;
	}

	/**
	 * Creates a specific primitive from its typeid.
	 */
	public static final Primitive createPrimitive(int typeId)
	{
		Primitive result = null;
		switch (typeId)
		{
		case 1:
			result = new LineSegment();
			break;

		case 2:
			result = new ArcPrimitive();
			break;

		case 3:
			result = new SplineCurve();
			break;

		case 4:
			result = new PolylineCurve();
			break;

		case 5:
			result = new TextPrimitive();
			break;

		case 6:
			result = new WeightedPoint();
			break;

		case 7:
			result = new SinglePoint();
			break;

		case 8:
			result = new ConePrimitive();
			break;

		case 9:
			result = new PolygonPrimitive();
			break;

		case 10:
			result = new ReferencePrimitive();
			break;

		case 11:
			result = new PointCurve();
			break;

		case 12:
			result = new Polyline();
			break;

		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
			// A new SinglePoint made with false for each id from 13 to 46.
			result = new SinglePoint(false);
			break;

		case 47:
			result = new TorusPrimitive();
			break;

		// Id 48 has no case here, so it arrives at this branch.
		default:
			result = null;
			Messages.error("Unknown primitive " + typeId);
		}

		return result;
	}
}
