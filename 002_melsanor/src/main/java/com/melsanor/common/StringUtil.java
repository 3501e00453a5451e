package com.melsanor.common;

import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
Class for string utility functions.
*/
public class StringUtil {

	/**
	 Splits a string into an array of substrings using a delimiter.  Leading
	 and repeated delimiters are skipped.  If no substring is found, an array
	 holding a single empty string is returned.
	  
	 @param inputString the string to be parsed
	 @param delimiter the delimiter
	 @return an array of substrings
	 */
	public static final String[] split(String inputString, String delimiter) {
		String[] tokens = null;

		if (inputString == null)
			return tokens;

		//parse the string and store each substring in a Vector
		Vector v = new Vector();
		String workingString = inputString;
		int delimiterLength = 0;
		if (delimiter != null)
			delimiterLength = delimiter.length();
		// Stops once only whitespace is left, so trailing blanks never form a token; "a,,b" with
		// "," gives {"a","b"}.
		while (!workingString.trim().equals("")) {
			int idx = delimiter.length() == 0 ? -1 : workingString.indexOf(delimiter);
			if (idx == 0) {
				workingString = workingString.substring(delimiterLength);
			} else if (idx == -1) {
				v.addElement(workingString);
				workingString = "";
			} else {
				v.addElement(workingString.substring(0, idx));
				// When the delimiter ends the string, nothing follows it and the loop ends with an
				// empty working string.
				if (workingString.length() < (idx + delimiter.length() + 1)) {
					workingString = "";
				} else {
					workingString = workingString.substring(idx + delimiter.length());
				}
			}
		}

		//take each substring element and return them as an array
		int count = v.size();
		if (count > 0)
			tokens = new String[count];
		int index = 0;
		for (Enumeration e = v.elements(); e.hasMoreElements(); index++)
			tokens[index] = (String) e.nextElement();
		// An input with no tokens, such as "" or ",,", yields a single empty string rather than an
		// empty array.
		if (count == 0) {
			tokens = new String[1];
			tokens[0] = "";
		}
		return tokens;
	}

	/**
	 * Single-entry cache shared by hasToken and hasAnyTokens; a repeated input and delimiter reuse
	 * the last split without parsing again.
	 */
	static String lastInput = null;
	static String lastDelimiter = null;
	static String[] cachedTokens = null;

	/**
	 Splits a string into an array of substrings using a delimiter and returns
	 true if the specified token is found.
	  
	 @param inputString the string to be parsed
	 @param delimiter the delimiter
	 @param token the token to find
	 @return true if the token is found, otherwise false
	 @see #split
	 */
	public static final boolean hasToken(String inputString, String delimiter, String token) {
		if ((inputString == null) || (delimiter == null)) {
			return false;
		}

		// The cache is refreshed only when the input or delimiter differs from the last call; the
		// three fields are written one after another with no locking.
		if (!inputString.equals(lastInput) || !delimiter.equals(lastDelimiter)) {
			cachedTokens = split(inputString, delimiter);
			lastInput = inputString;
			lastDelimiter = delimiter;
		}
		return hasElement(cachedTokens, token);
	}

	/**
	 Splits a string into an array of substrings using a delimiter and returns
	 true if any of the tokens found contain non-white space characters.
	  
	 @param inputString the string to be parsed
	 @param delimiter the delimiter
	 @return true if any non-blank token is found, otherwise false
	 @see #split
	 */
	public static final boolean hasAnyTokens(String inputString, String delimiter) {
		if ((inputString == null) || (delimiter == null)) {
			return false;
		}

		if (!inputString.equals(lastInput) || !delimiter.equals(lastDelimiter)) {
			cachedTokens = split(inputString, delimiter);
			lastInput = inputString;
			lastDelimiter = delimiter;
		}
		for (int i = 0; i < cachedTokens.length; i++) {
			if (!cachedTokens[i].trim().equals("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 Returns true if an element exists in an string array.
	  
	 @param elements the array of string elements
	 @param value the value to search for in the array
	 @return true if the value exists in the array, otherwise false
	 @see #hasToken
	 */
	public static final boolean hasElement(String[] elements, String value) {
		if (elements == null)
			return false;
		for (int i = 0; i < elements.length; i++) {
			// Entries are compared by equals, so a null value never matches.
			if (elements[i].equals(value))
				return true;
		}
		return false;
	}

	/**
	 * Returns 0 both for "0" and for unparsable or null input, so the result alone cannot tell
	 * them apart.
	 */
	public static final int safeParseInt(String in) {
		int result = 0;
		try {
			result = Integer.parseInt(in);
		} catch (Exception e) {
			Messages.error("Exception in safeParseInt.", e);
		}
		return result;
	}

	public static String[] breakText(String source) {
		return breakText(source, "\n");
	}

	/**
	 * A trailing "\r" before each delimiter is dropped, so "a\r\nb" gives {"a","b"}.
	 */
	public static String[] breakText(String source, String delim) {
		if (source == null)
			return null;
		String subString = null;
		int srcStrLength;
		int delimPos = 0, lastPos = 0, strPos = 0, count;
		delimPos = 1;

		srcStrLength = source.length();

		if (srcStrLength < 1) {
			String result[] = new String[1];
			result[0] = "";
			return result;
		}

		count = 0;
		// First pass counts the pieces by stepping past each match; this
		// count sizes the array.
		while (((lastPos <= srcStrLength) & (delimPos >= 0))) {
			delimPos = source.indexOf(delim, lastPos);
			lastPos = delimPos + Math.max(1, delim.length());
			count++;
		}

		String result[];

		result = new String[count];

		count = 0;
		strPos = 0;
		delimPos = source.indexOf(delim);
		// A delimiter at position 0 gives an empty first piece.
		while (((strPos < srcStrLength) & (delimPos >= 0))) {
			if (delimPos > 0
					&& source.charAt(delimPos - 1) == '\r')
				subString = source.substring(strPos, delimPos - 1);
			else
				subString = source.substring(strPos, delimPos);
			result[count++] = subString;
			strPos = delimPos + Math.max(1, delim.length());
			delimPos = source.indexOf(delim, strPos);
		}
		// The remainder after the last delimiter fills the final slot; for "a\nb" that is "b".
		if (delimPos < 0 && strPos <= srcStrLength) {
			subString = source.substring(strPos, srcStrLength);
			result[count] = subString;
		}

		return result;
	}

	/**
	  This function will replace all occurances of the specified string with the
	  given replacement string.  To delete a character, use an empty string
	  for the replacment strin, ie "".
	  <pre>
	  str.replace(" ", "_")  is equivalent to   StringUtil.replace( str, " ", "_")
	  </pre>

	  @param str The input string
	  @param look The string to search for
	  @param rep The string to replace the search string with
	  @return The string with replacements made
	* */
	public static String replace(String str, String look, String rep) {
		String toRet = str;
		int startPos = 0;
		StringBuffer sb = new StringBuffer(str.length());
		// an empty search string would match forever, so nothing is replaced then
		while (look.length() > 0 && (startPos = toRet.indexOf(look)) != -1) {
			sb.append(toRet.substring(0, startPos) + rep);
			toRet = toRet.substring(startPos + look.length());
		}
		sb.append(toRet);
		return sb.toString();
	}
}
