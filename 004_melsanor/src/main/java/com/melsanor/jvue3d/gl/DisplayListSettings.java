package com.melsanor.jvue3d.gl;

/**
 * DisplayListSettings keeps information about how a display list
 * should be set up.
 */
class DisplayListSettings {
	/**
	 * Together these keys and settings identify a display list; see equals for which fields count.
	 */
	private int entityKey;
	private int viewKey;
	// render mode
	private short renderMode;
	// resolution
	private int resolution;
	// transparency
	private double transparency;
	// resolution level
	private int resLevel;
	// mirrored flag
	private boolean mirrored;
	// used to tag reflections
	private boolean reflection;

	/**
	 * Create a new <code>DisplayListSettings</code>.
	 */
	DisplayListSettings(int entityKey, int viewKey) {
		this.entityKey = entityKey;
		this.viewKey = viewKey;
		// Starts with transparency 1.0 and everything else zero or false; the render mode is 0,
		// which toString names POLYGON.
		this.resLevel = 0;
		this.mirrored = false;
		this.reflection = false;
		this.transparency = 1.0;
		this.resolution = 0;
	}
	
	/**
	 * Construct a copy of the given <code>DisplayListSettings</code>.
	 * @param copyThis to clone from.
	 */
	DisplayListSettings(DisplayListSettings copyThis) {
		entityKey = copyThis.entityKey;
		viewKey = copyThis.viewKey;
		renderMode = copyThis.renderMode;
		resLevel = copyThis.resLevel;
		reflection = copyThis.reflection;
		mirrored = copyThis.mirrored;
		transparency = copyThis.transparency;		
		resolution = copyThis.resolution;	
	}
	
	DisplayListSettings copy() {
		return new DisplayListSettings(this);
	}
	
	void setEntityKey(int newKey) {
		entityKey = newKey;
	}
	
	short getRenderMode() {
		return renderMode;
	}
	
	void setRenderMode(short mode) {
		renderMode = mode;
	}
	
	int getResolution() {
		return resolution;
	}
	
	void setResolution(int res) {
		resolution = res;
	}
	
	double getTransparency() {
		return transparency;
	}
	
	void setTransparency(double trans) {
		transparency = trans;
	}

	boolean getReflection() {
		return reflection;
	}
	
	/**
	 * Sets the reflection tag and returns the previous value, so a caller can restore it
	 * afterward.
	 */
	boolean exchangeReflection(boolean newReflection) {
		boolean oldReflection = reflection;
		reflection = newReflection;
		
		return oldReflection;
	}
	
	void setResLevel(int level) {
		this.resLevel = level;
	}
	
	int getResLevel() {
		return resLevel;
	}
	
	void setMirrored(boolean mirror) {
		this.mirrored = mirror;	
	}
	
	boolean isMirrored() {
		return mirrored;
	}
	
	/**
	 * Is another display list setting equal to this one?
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DisplayListSettings)) {
			return false;
		}
		
		DisplayListSettings other = (DisplayListSettings) obj;
		// mirrored and resolution are left out of the comparison, so settings that differ only in
		// those two count as equal.
		boolean equal = entityKey == other.entityKey
			&& viewKey == other.viewKey
			&& renderMode == other.renderMode
			&& resLevel == other.resLevel
			&& reflection == other.reflection
			;
		// only check transparency for polygon mode.
		if (equal && renderMode == 0) {
			equal = transparency == other.transparency;
		} 
		
		return equal;
	}
	
	/**
	 * Generate a hashcode for this <code>DisplayListSettings</code> object
	 */
	@Override
	public int hashCode() {
		// Uses only entityKey; that stays consistent with equals, because equal settings always
		// share an entityKey.
		return entityKey;
	}
	
	private String renderModeName() {
		final String modeString;
		switch (renderMode) {
			case 0:
				modeString = "POLYGON";
				break;
			case 1:
				modeString = "WIREFRAME";
				break;
			case 2:
				modeString = "SILHOUETTE";
				break;
			default:
				modeString = "UNKNOWN RENDER MODE";
		}
		
		return modeString;
	}
	
	@Override
	public String toString() {
		return "DisplayListSettings mode=" + renderModeName() + " resLevel=" + resLevel + " res=" + resolution + " transparent=" + transparency + " reflection=" + reflection; 
	}
}
