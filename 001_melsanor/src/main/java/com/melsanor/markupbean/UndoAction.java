package com.melsanor.markupbean;

/**
 * Describes an action performed by an undo or redo operation, with the entities it concerns.
 */
public class UndoAction
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Class constants
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Action is forward (restoring removed entity).
	 */
	public static final int KIND_FORWARD = 1;

	/**
	 * Action is backward (removing existing entity).
	 */
	public static final int KIND_BACKWARD = 2;

	/**
	 * Actions with two entities replacing each other.
	 */
	public static final int KIND_SWAP = 3;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Instance data members
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Kind of this action.
	 */
	private int kind;

	/**
	 * Entity that this action concerns.
	 */
	private MarkupEntity entity = null;

	/**
	 * Second entity that the action concerns (for swap operation).
	 */
	private MarkupEntity secondEntity = null;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 *
	 * @param  aKind  kind of this action
	 * @param  anEntity  entity that the action concerns
	 */
	public UndoAction(int aKind, MarkupEntity anEntity)
	{
		// The kind is not checked, so any int is accepted, not only the KIND_ constants.
		this.kind = aKind;
		this.entity = anEntity;
	}

	/**
	 * Constructor.
	 *
	 * @param  aKind  kind of this action
	 * @param  anEntity  entity that the action concerns
	 * @param  anotherEntity  second entity (for swap operation)
	 */
	public UndoAction(int aKind, MarkupEntity anEntity, MarkupEntity anotherEntity)
	{
		this.kind = aKind;
		this.entity = anEntity;
		this.secondEntity = anotherEntity;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Getter for the <code>kind</code> member.
	 *
	 * @return  the kind of this action
	 */
	public int getKind()
	{
		return this.kind;
	}

	/**
	 * Getter for the first entity of this action.
	 *
	 * @return  first entity of this action.
	 */
	public MarkupEntity getEntity()
	{
		return this.entity;
	}

	/**
	 * Getter for both entities of this action.
	 *
	 * @return  array of entities used by this action.
	 */
	public MarkupEntity[] getEntities()
	{
		// For actions that are not swaps, the second element is null.
		return new MarkupEntity[] {entity, secondEntity};
	}

}
