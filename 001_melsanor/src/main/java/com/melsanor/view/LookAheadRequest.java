package com.melsanor.view;

import com.melsanor.core.RenderOptions;

/**
 * <code>LookAheadRequest</code> represents a request to fetch a given tile at a
 * later time.
 * 
 */
class LookAheadRequest {
	/**
	 * The renderer that created this request.
	 */
	private final TileRenderer2 renderer;

	/**
	 * The paint options to use to fetch the future tile.
	 */
	private RenderOptions options;

	/**
	 * Where to find the method to paint the tile.
	 */
	private TileRenderer target;

	/**
	 * The x tile to get.
	 */
	private int tileX;

	/**
	 * The y tile to get.
	 */
	private int tileY;

	/**
	 * Constructor.
	 */
	private LookAheadRequest(TileRenderer2 outer) {
		renderer = outer;

		options = null;
		target = null;
		tileX = 0;
		tileY = 0;
	}
	
	/**
	 * Same as the private constructor, with an additional unused tag
	 * parameter.
	 */
	 LookAheadRequest(TileRenderer2 outer, ConstructorTag dummy){
		// The unused tag gives this constructor a signature distinct from the private one, so it
		// can be package visible while the no-tag form stays private.
		this(outer);
	}

	/**
	 * Sets the {@link #options}.
	 * 
	 * @return the passed in options.
	 */
	static RenderOptions setOptions(LookAheadRequest rq, RenderOptions options) {
		// These static accessors take the request as an argument, so package code reads and writes
		// its fields without instance methods.
		return rq.options = options;
	}

	/**
	 * Sets the {@link #target}.
	 * 
	 * @return the passed in target.
	 */
	static TileRenderer setTarget(LookAheadRequest rq, TileRenderer target) {
		return rq.target = target;
	}

	/**
	 * Sets the {@link #tileX}.
	 * 
	 * @return the passed in x tile position.
	 */
	static int setTileX(LookAheadRequest rq, int tileX) {
		return rq.tileX = tileX;
	}

	/**
	 * Sets the {@link #tileY}.
	 * 
	 * @return the passed in y tile position.
	 */
	static int setTileY(LookAheadRequest rq, int tileY) {
		return rq.tileY = tileY;
	}

	/**
	 * Retrieve the {@link #options}.
	 */
	static RenderOptions getOptions(LookAheadRequest rq) {
		return rq.options;
	}

	/**
	 * Retrieve the {@link #target}.
	 */
	static TileRenderer getTarget(LookAheadRequest rq) {
		return rq.target;
	}

	/**
	 * Retrieve the {@link #tileX}.
	 */
	static int getTileX(LookAheadRequest rq) {
		return rq.tileX;
	}

	/**
	 * Retrieve the {@link #tileY}.
	 */
	static int getTileY(LookAheadRequest rq) {
		return rq.tileY;
	}
}
