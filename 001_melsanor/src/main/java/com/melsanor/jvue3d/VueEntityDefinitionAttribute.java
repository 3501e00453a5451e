package com.melsanor.jvue3d;

/**
 * This interface defines the common and Vue-specific entity
 * definition attributes.
 * <br>
 * This is intended to be used for entity definations with fixed
 * sets of attributes, such as PMI objects for example.
 */
public interface VueEntityDefinitionAttribute {
	/** Primitive type: none */
	public static final byte TYPE_NONE = 0x0;

	/** Primitive type: 32-bit signed integer */
	public static final byte TYPE_INT = 0x1;
	/** Primitive type: 32-bit signed integer */
	public static final byte TYPE_LONG = 0x2;
	/** Primitive type: 16-bit signed integer */
	public static final byte TYPE_SHORT = 0x3;
	/** Primitive type: 8-bit signed integer */
	public static final byte TYPE_CHAR = 0x4;
	/** Primitive type: 32-bit unsigned integer */
	public static final byte TYPE_UINT = 0x5;
	/** Primitive type: 32-bit unsigned integer */
	public static final byte TYPE_ULONG = 0x6;
	/** Primitive type: 16-bit unsigned integer */
	public static final byte TYPE_USHORT = 0x7;
	/** Primitive type: 8-bit unsigned integer */
	public static final byte TYPE_UCHAR = 0x8;

	/** Primitive type: 8-byte IEEE double-precision value */
	public static final byte TYPE_DOUBLE = 0x9;
	/** Primitive type: 4-byte IEEE single-precision value */
	public static final byte TYPE_FLOAT = 0xa;

	/** Primitive type: 1-byte boolean */
	public static final byte TYPE_BOOL = 0xb;

	/** Primitive type: null-terminated, utf-8 encoded array of characters */
	public static final byte TYPE_STRING = 0xc;
	/** Primitive type: 4-byte WCHAR value (utf-32) */
	public static final byte TYPE_WCHAR = 0xd;
	/** Primitive type: null-terminated, utf-32 encoded array of characters */
	public static final byte TYPE_WSTRING = 0xe;

	
	/** Composite type: an n-dimensional set of floating-point values */
	public static final byte TYPE_VECTOR = (byte)0x80;

	/** Composite type: a set of floating-point values defining a point */
	public static final byte TYPE_POINT = 0x10;

	/** Composite type: an rgba set of 8-bit integer values */
	public static final byte TYPE_COLOR = 0x13;
	
	
	/** Physical type: physical density */
	public static final byte TYPE_PHYSICAL_DENSITY = 0x50;
	/** Physical type: physical length */
	public static final byte TYPE_PHYSICAL_LENGTH = 0x44;
	/** Physical type: physical angle */
	public static final byte TYPE_PHYSICAL_ANGLE = 0x4b;
	/** Physical type: physical inertia */
	public static final byte TYPE_PHYSICAL_INERTIA = 0x55;
	/** Physical type: physical mass */
	public static final byte TYPE_PHYSICAL_MASS = 0x53;
	/** Physical type: physical area */
	public static final byte TYPE_PHYSICAL_AREA = 0x45;
	/** Physical type: physical volume */
	public static final byte TYPE_PHYSICAL_VOLUME = 0x46;


	/**
	 * Get the name of this attribute.
	 * 
	 * This provides a language-independent identifier string for the attribute.
	 */
	public String getName();

	/**
	 * Get the display name of this attribute in UTF-8 format.
	 * This overrides any driver-defined names.
	 * It is provided to allow
	 * an application to override the driver-defined name.
	 */
	public String getDisplayName();

	/**
	 * Get the effective display name of this attribute in UTF-8 format.
	 * This will return the value of {@link getDisplayName()}
	 * that is not null, or the value of {@link getName()}.
	 */
	public String getEffectiveDisplayName();

	/**
	 * Get the type for the value of this attribute.
	 */
	public byte getType();

	/**
	 * Get whether the attribute is meant to be
	 * displayed to the user, if applicable
	 * when there are too may attributes in a set.
	 * Visibility rules may be used in addition to a returned
	 * value of TRUE to decide whether to display
	 * the attribute.
	 */
	public boolean isPublic();

	/**
	 * Get whether the attribute is meant to be
	 * displayed to the user.
	 * Visibility rules may be used in addition to a returned
	 * value of TRUE to decide whether to display
	 * the attribute.
	 */
	public boolean isDisplayable();

	/**
	 * Get whether the attribute may be searched
	 * on.
	 */
	public boolean isSearchable();

	/**
	 * Get whether when a value of this attribute
	 * is a bitflag, its values are to be used
	 * in bitwise aggregation when 
	 * performing a bill-of-materials computation.
	 * Use result of zero if a this flag is not applicable.
	 */
	public boolean isBom();

	/**
	 * Get whether value is physical.
	 * Use result of zero if a this flag is not applicable.
	 */
	public boolean isPhysical();

	/**
	 * Get whether this attribute has a u(nit)s(uffix)
	 */
	public boolean hasSuffix();

	/**
	 * Get a suffix to apply to the this attribute's value when
	 * displaying to a user.
	 */
	public String getSuffix();

}
