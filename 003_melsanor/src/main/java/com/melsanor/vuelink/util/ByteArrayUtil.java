package com.melsanor.vuelink.util;

/**
 * 
 * provide basic operations on byte arrays.
 */

public class ByteArrayUtil
{

	/**
	* Compare a byte[] to different byte[] starting from their first element.
	* @param array1 byte[] to be compared.
	* @param array2 byte[] to be compared to.
	* @return true if both arrays equals can be equals <br>
	*				 false either are not equals or they are null or do not have same length
	*/
	public static final boolean equals(byte[] array1, byte[] array2)
	{
		// A null on either side is never equal, even when both are null. Unequal lengths are
		// rejected before the ranged compare.
		if ((array1 == null) || (array2 == null))
			return false;
		if (array1.length != array2.length)
			return false;
		// Two empty arrays compare equal, since the loop runs zero times.
		return equals(array1, 0, array2, 0, array1.length);
	}


	/**
	* Compare a byte[] to different byte[] starting from their first element.
	* @param array1 byte[] to be compared.
	* @param array2 byte[] to be compared to.
	* @param comparedLength the length to compare
	* @return true if array1 is equals to array2 starting from their first
	* 				to comparedLength and both have at least length <br>
	*				 false either is not equal or either is null or do not
	*				have at least "comparedLength" length
	*/
	public static final boolean equals(byte[] array1, byte[] array2, int comparedLength)
	{
		// Bytes past comparedLength are ignored, e.g. {1,2,3} and {1,2,9} with length 2 give true.
		return equals(array1, 0, array2, 0, comparedLength);
	}


	/**
	* Compare a byte[] to different byte[] starting from their first element.
	* @param array1 byte[] to be compared.
	* @param startIndex1 start offset in array1.
	* @param array2 byte[] to be compared to.
	* @param startIndex2 start offset in array2.
	* @param comparedLength the length to compare
	* @return true if array1 is equals to array2 starting from their first
	* 				to comparedLength and both have at least length <br>
	*				 false either is not equal or either is null or do not have
	*				at least "comparedLength" length
	*/
	public static final boolean equals(byte[] array1, int startIndex1, byte[] array2, int startIndex2, int comparedLength)
	{
		int i, u;

		if ((array1 == null) || (array2 == null))
			return false;
		// Range checks come before the loop so it never indexes past either array. A range ending
		// exactly at the array end passes, e.g. start 2, length 3 on a 5-byte array.
		if ((startIndex1 + comparedLength) > array1.length)
			return false;
		if ((startIndex2 + comparedLength) > array2.length)
			return false;

		// Stops at the first differing byte.
		for (i = 0; i < comparedLength; i++)
		{
			u = startIndex1 + i;
			if (array1[u] != array2[startIndex2 + i])
				return false;
		}
		return true;
	}


	/**
	* Verify if a reference byte[] is contained in the array starting from the
	* first element.
	* @param array byte[] to be verified.
	* @param reference reference byte[] to look for.
	* @param length length of the compared portion of the reference byte[].
	* @return true if the length first elements of reference is contained in
	* 				the array starting from the first element<br>
	*				 false either it is not contained or either are null or the array do
	*				not have at least "length" elements.
	*/
	public static final boolean startsWith(byte[] array, byte[] reference, int length)
	{
		// Only the first length bytes of reference matter; the rest of it is ignored.
		return equals(array, reference, length);
	}


	/**
	* Verify if a reference byte[] is contained in the array starting from the
	* first element.
	* @param array byte[] to be verified.
	* @param reference reference byte[] to look for.
	* @return true if the reference is contained in the array starting from the
	* 				first element<br>
	*				 false either it is not contained or either are null or the array is
	*				not long enough.
	*/
	public static final boolean startsWith(byte[] array, byte[] reference)
	{
		// reference must be non-null here, because its length is read before equals does its null
		// checks.
		return equals(array, reference, reference.length);
	}
}
