package com.melsanor.markupbean;

/**
 * Interface declaring its two methods, that should make bytes from object, and object from bytes.
 */
public interface BytesConverter
{

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Interface methods declarations
	// //////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Converts given bytes to the object.
	 * @param bytes bytes to convert
	 * @return Object result object
	 */
	public Object fromBytes(byte[] bytes);

	/**
	 * Converts given object to bytes.
	 * @param obj Object object to convert
	 * @return byte[] result bytes
	 */
	public byte[] toBytes(Object obj);

}
