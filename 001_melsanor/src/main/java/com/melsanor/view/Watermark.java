package com.melsanor.view;

import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.StringUtil;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 *  Class that defines and draws watermarks on a view.
 */
public class Watermark implements Serializable {

	public static final int ORIENTATION_HORIZONTAL = 0;
	public static final int ORIENTATION_VERTICAL = 1;
	public static final int ORIENTATION_DIAGONAL = 2;

	public static final String PROFILE_SECTION = "Watermark";
	public static final String KEY_TEXT = "Text";
	public static final String KEY_FONT_NAME = "FontName";
	public static final String KEY_FONT_STYLE = "FontStyle";
	public static final String KEY_FONT_SIZE = "FontSize";
	public static final String KEY_X_FACTOR = "XFactor";
	public static final String KEY_Y_FACTOR = "YFactor";
	public static final String KEY_ORIENTATION = "Orientation";
	public static final String KEY_COLOR = "Color";
	public static final String KEY_ALPHA = "Alpha";
	
	public static final String DEFAULT_FONT_NAME = "Serif";
	public static final int DEFAULT_FONT_STYLE = 2;
	public static final int DEFAULT_FONT_SIZE = 12;
	public static final int DEFAULT_COLOR = 255; // red
	public static final int DEFAULT_ALPHA = 128;

	private static final String UPLOAD_PREFIX = "upload:";
	private static final int UPLOAD_PREFIX_LENGTH = UPLOAD_PREFIX.length();
	private static final String SERVER_PREFIX = "server:";
	private static final int SERVER_PREFIX_LENGTH = SERVER_PREFIX.length();
	private static final String SERVER_ROOT_PREFIX = "server://@0/";
	private static final int SERVER_ROOT_PREFIX_LENGTH = SERVER_ROOT_PREFIX.length();
	private static final String DOUBLE_SLASH = "//";
	private static final int DOUBLE_SLASH_LENGTH = DOUBLE_SLASH.length();

	/** My VueBean */
	private VueBean vueBean;

	/** The properties that pertain to us. */
	private Property[] properties = null;

	/** The text for the watermark */
	private String text;
	/** The orientation of the watermark */
	private int orientation;
	/** The font of the watermark */
	private CFont font;
	/** The x position factor for the watermark (typ. 0 <= xFactor <= 1) */
	private double xFactor;
	/** The y position factor for the watermark (typ. 0 <= yFactor <= 1) */
	private double yFactor;
	/** The color of the watermark */
	private Color color;

	/**
	 * Construct a default watermark.
	 *
	 * @param vueBean the VueBean to associate the watermark with
	 */
	public Watermark(VueBean vueBean) {
		this.vueBean = vueBean;
		this.text = "";
		this.orientation = ORIENTATION_VERTICAL;
		this.font = Graphics2DFactory.createFont(DEFAULT_FONT_NAME,
			DEFAULT_FONT_STYLE, DEFAULT_FONT_SIZE);
		this.xFactor = 1.0;
		this.yFactor = 1.0;
		this.color = makeColor(DEFAULT_COLOR, DEFAULT_ALPHA);
	}

	/**
	 * Load the watermark properties from the specified profile.
	 *
	 * @param profile the Profile object to use
	 */
	public void loadProfile(Profile profile) {
		this.text = profile.getString(PROFILE_SECTION, KEY_TEXT, "");
		this.orientation = profile.getInteger(PROFILE_SECTION, KEY_ORIENTATION,
			ORIENTATION_VERTICAL);
		this.font = Graphics2DFactory.createFont(
			profile.getString(PROFILE_SECTION, KEY_FONT_NAME, DEFAULT_FONT_NAME),
			profile.getInteger(PROFILE_SECTION, KEY_FONT_STYLE, DEFAULT_FONT_STYLE),
			profile.getInteger(PROFILE_SECTION, KEY_FONT_SIZE, DEFAULT_FONT_SIZE));
		this.xFactor = profile.getDouble(PROFILE_SECTION, KEY_X_FACTOR, 1.0);
		this.yFactor = profile.getDouble(PROFILE_SECTION, KEY_Y_FACTOR, 1.0);
		this.color = makeColor(profile.getInteger(PROFILE_SECTION, KEY_COLOR,
			DEFAULT_COLOR), profile.getInteger(PROFILE_SECTION, KEY_ALPHA,
			DEFAULT_ALPHA));
		// The property names referenced by %X<...> must be fetched again whenever the text
		// changes. The constructor skips this, so properties stay null until a profile is loaded.
		updateProperties(this.text);
	}
	
	private Color makeColor(int color, int alpha) {
		// The packed colour keeps red in the low byte, then green, then blue. The default 255
		// gives pure red, and 0x00FF00 gives green.
		int red = (color >> 0) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = (color >> 16) & 0xFF;
		return Graphics2DFactory.createColor(red, green, blue, alpha);
	}

	/**
	 * Paint the watermark on the View associated with a specified
	 * Graphics object.
	 *
	 * @param graphics the Graphics object
	 */
	public void paint(Graphics graphics)
	{
		CGraphics2D g2d = Graphics2DFactory.createGraphics2D(graphics);
		g2d.setFont(this.font);
		g2d.setColor(this.color);
		String expanded = expandText(this.text, this.vueBean, this.properties);
		int lines = 1;
		if (expanded.length() > 0) {
			String[] splits = StringUtil.breakText(expanded, "\n");
			lines = Math.max(1, splits.length);
		}
		CTextMetrics tm = this.font.getTextMetrics(expanded);
		// The height of the whole expanded string is multiplied by the count of "\n"-separated
		// lines. An empty text still counts as one line.
		int textHeight = (int)(tm.getHeight()) * lines;
		int textWidth = (int)(tm.getWidth());
		Rectangle clientRect = this.vueBean.getClientRect();
		
		// The anchor point is the view origin plus a fraction of its size. For example, a width of
		// 800 with xFactor 0.25 gives an offset of 200.
		int x = clientRect.x + (int) (clientRect.width * this.xFactor);
		// This keeps the whole text width inside the right edge. When the text is wider than the
		// view, x can end up left of clientRect.x.
		int xMax = clientRect.x + clientRect.width - textWidth;
		if (x > xMax) {
			x = xMax;
		}
		// y is a text baseline, not a top edge. The clamps below use the ascent for that reason.
		int y = clientRect.y + (int)(clientRect.height * this.yFactor);
		// This is the lowest baseline that still fits every line above the bottom edge. For
		// example, with height 600, two lines of 20 and an ascent of 15, yMax is 600 - 40 + 15 =
		// 575 past clientRect.y.
		int yMax = clientRect.y + clientRect.height
				- textHeight + (int) tm.getAscent();
		if (y > yMax) {
			y = yMax;
		} else {
			// This keeps at least the ascent above the baseline, measured from 0 rather than from
			// clientRect.y.
			y = Math.max(y, (int) tm.getAscent());
		}
		
		// 1 when the watermark is placed in the middle of the view
		int alignment = 0;
		// This is an exact double comparison, so centred drawing happens only for factors of
		// exactly 0.5.
		if (this.xFactor == 0.5 && this.yFactor == 0.5) {
			alignment = 1;
		}

		g2d.drawText(expanded, x, y, alignment);
	}
	/**
	 * Expand any escape sequences within the specified text. The supported
	 * escape sequences and their meanings are as follows:
	 * <LL>
	 * <LI>%% -  a single % character
	 * <LI>%b -  the base name of the source file
	 * <LI>%b -  the base name of the compared file (local source file)
	 * <LI>%d -  the directory of the source file
	 * <LI>%d -  the directory of the compared file
	 * <LI>%e -  the extension of the source file
	 * <LI>%e -  the extension of the compared file
	 * <LI>%f -  the full path of the source file
	 * <LI>%f -  the full path of the compared file
	 * <LI>%n -  the number of pages in the file
	 * <LI>%n -  the number of pages in the local source file
	 * <LI>%p -  the page number
	 * <LI>%r -  a newline character
	 * <LI>%v -  the drive letter (if any)
	 * <LI>%v -  the drive letter (if any) of the compared file (local source file)
	 * <LI>%D -  the day
	 * <LI>%H -  the time, hours (0-23)
	 * <LI>%M -  the current month
	 * <LI>%P -  the total page number
	 * <LI>%S -  the time, seconds
	 * <LI>%U -  the time, minutes
	 * <LI>%W -  the day of the week (1=Sunday, 7=Saturday)
	 * <LI>%Y -  the year
	 * <LI>%X  -  persistent property access (property name between <>)
	 * <LI>%Env{} - environment variable
	 * </LL>
	 *
	 * @param in The text to be examined for escape sequences
	 * @param vueBean VueBean needed to provide filename file page info.
	 * @param properties Property[] reference to server file properties interface
	 *
	 * @return the expanded text
	 */
	public static String expandText(String in, VueBean vueBean, Property[] properties)
	{
		// Passing -1 for both page values makes %N and %P expand to empty text.
		return expandTextForPage(in, vueBean, properties, -1, -1);
	}

	/**
	 * Expand any escape sequences within the specified text. The supported
	 * escape sequences and their meanings are as follows:
	 * <LL>
	 * <LI>%% -  a single % character
	 * <LI>%b -  the base name of the source file
	 * <LI>%b -  the base name of the compared file (local source file)
	 * <LI>%d -  the directory of the source file
	 * <LI>%d -  the directory of the compared file
	 * <LI>%e -  the extension of the source file
	 * <LI>%e -  the extension of the compared file
	 * <LI>%f -  the full path of the source file
	 * <LI>%f -  the full path of the compared file
	 * <LI>%n -  the number of pages in the file
	 * <LI>%n -  the number of pages in the local source file
	 * <LI>%p -  the page number
	 * <LI>%r -  a newline character
	 * <LI>%v -  the drive letter (if any)
	 * <LI>%v -  the drive letter (if any) of the compared file (local source file)
	 * <LI>%D -  the day
	 * <LI>%H -  the time, hours (0-23)
	 * <LI>%M -  the current month
	 * <LI>%P -  the total page number
	 * <LI>%S -  the time, seconds
	 * <LI>%U -  the time, minutes
	 * <LI>%W -  the day of the week (1=Sunday, 7=Saturday)
	 * <LI>%Y -  the year
	 * <LI>%X  -  persistent property access (property name between <>)
	 * <LI>%Env{} - environment variable
	 * </LL>
	 *
	 * @param in The text to be examined for escape sequences
	 * @param vueBean VueBean needed to provide filename file page info.
	 * @param properties Property[] reference to server file properties interface
	 * @param pageIndex value used for the %N escape
	 * @param pageCount value used for the %P escape
	 *
	 * @return the expanded text
	 */
	public static String expandTextForPage(String in, VueBean vueBean,
		Property[] properties, int pageIndex, int pageCount)
	{
		// A null input yields null rather than an empty string, and callers such as paint depend
		// on a non-null text.
		if (in == null) {
			return null;
		}
		String result = "";
		int index = 0;
		String escape;
		try
		{
			while (index < in.length())
			{
				char ch = in.charAt(index++);
				if (ch != '%')
				{
					// Not the escape character (a % character), so just copy
					// it verbatim to our output.
					result += ch;
					continue;
				}
				// A lone % at the very end of the input is dropped without output.
				if (index < in.length())
				{
					ch = in.charAt(index++);
					if (ch != 'X' && ch != 'x')
					{
						// Check whether this is an Env{...} sequence
						escape = in.substring(index - 1);
						// Only an escape starting with "Env" is handled here. Any other escape
						// goes through expandEscape by its single character.
						if (escape.indexOf("Env") == 0)
						{
							String name = in.substring(index);
							int nameStart = name.indexOf('{');
							int nameEnd = name.indexOf('}');
							// Both braces must appear after the current position. If they are
							// absent, nothing is appended and the characters after "E" are copied
							// as plain text on later passes.
							if (nameStart > 0 && nameEnd > 0) 
							{
								// This moves past the closing brace so the name is not copied to
								// the output.
								index += nameEnd + 1;
								name = name.substring(nameStart + 1, nameEnd);
								String envValue = name;
								try {
									// The value comes from Java system properties. An unknown name
									// adds nothing to the output.
									envValue = System.getProperty(name);
								}
								catch (Exception e) {
								}
								if (envValue != null) {
									result += envValue;
								}
							}
						}
						else
						{
							// Other escape sequence. Expand it.
							result += expandEscape(ch, vueBean, pageIndex, pageCount);
						}
					}
					else
					{
						// This is the %X<name> form. The text between the first '<' and the first
						// '>' after the escape is the property name.
						String sb = in.substring(index);
						int delimStart = sb.indexOf('<');
						int delimEnd = sb.indexOf('>');
						index += delimEnd + 1;
						String name = sb.substring(delimStart + 1, delimEnd);
						// The property value is expanded again, so it may itself hold escape
						// sequences, including further %X references.
						String value = lookupProperty(name, properties);
						result += expandTextForPage(value, vueBean,
							properties, pageIndex, pageCount);
					}
				}
			}
		}
		catch (Exception e)
		{
			Messages.debugMsg(10,
				"Exception while parsing escape sequence", e);
			result = "";
		}
		return result;
	}

	private static String lookupProperty(String name, Property[] properties) {
		//if property list is length zero, skip the search
		if (properties == null || properties.length == 0) {
			return "";
		}
		
		String value = "";
		// The first property with a matching name wins. Null entries in the array are skipped.
		for (int pos = 0; pos < properties.length; pos++) {
			Property prop = properties[pos];
			if (prop == null) {
				continue;
			}
			String propName = prop.getName();
			//check against the property names
			if (name.equals(propName)) {
				value = prop.getValue();
				break;
			}
		}
		Messages.debugMsg("value of property with name: " + name +
				" is: " + value);
		// A missing or null value becomes empty, so the caller always appends a string.
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Build an array of Properties based on property escape values
	 */
	private void updateProperties(String text) {
		// This scan must mirror the %X parsing in expandTextForPage, so that every name looked up
		// there has been fetched.
		Vector propertyList = new Vector();
		int i = 0;
		while (i < text.length())
		{
			char ch = text.charAt(i++);
			if (ch != '%')
			{
				// Not the escape character (a % character), so just skip over it.
				continue;
			}
			if (i < text.length())
			{
				ch = text.charAt(i++);
				if (ch != 'X' && ch != 'x')
				{
					continue;
				}
				String sb = text.substring(i);
				int delimStart = sb.indexOf('<');
				int delimEnd = sb.indexOf('>');
				if (delimStart < 0 || delimEnd <= delimStart) {
					break;
				}
				i += delimEnd + 1;
				String epropVal = sb.substring(delimStart + 1, delimEnd);
				//append to the property list
				String nuPropEntry = sb.substring(delimStart + 1, delimEnd);
				propertyList.addElement(nuPropEntry);
			}
		}
		if (propertyList.size() < 1) {
			//no properties specified in the watermark string, leave empty
			this.properties = null;
		} else {
			//convert property list into an array of property vals/
			String[] propNames = new String[propertyList.size()];
			propertyList.copyInto(propNames);
			//fetch all property values with a single call
			this.properties = this.vueBean.getProperties(propNames);
		}
	}

	/**
	 * Expand a single escape sequence into its corresponding expansion.
	 * The valid escape sequences are as follows:
	 * <ul compact>
	 * <li>%  -  a single % character
	 * <li>b  -  the base name of the source file
	 * <li>b  -  the base name of the common (local source) file
	 * <li>d  -  the directory of the source file
	 * <li>d  -  the directory of the common (local source) file
	 * <li>e  -  the extension of the source file
	 * <li>e  -  the extension of the common (local source) file
	 * <li>f  -  the full path of the source file
	 * <li>f  -  the full path of the common (local source) file
	 * <li>n  -  the number of pages in the file
	 * <li>n  -  the number of pages in the common (local source) file
	 * <li>p  -  the page number
	 * <li>r  -  a newline character
	 * <li>v  -  the drive letter (if any)
	 * <li>v  -  the drive letter (if any) of the common (local source) file
	 * <li>D - the day
	 * <li>H - the time, hours (0-23)
	 * <li>M - the current month
	 * <li>P - the total page number
	 * <li>S - the time, seconds
	 * <li>U - the time, minutes
	 * <li>W - the day of the week (1=Sunday, 7=Saturday)
	 * <li>Y - the year
	 * </ul>
	 *
	 * @param code the escape code to expand
	 * @param vueBean The VueBean needed to provide filename and page info
	 * @param pageIndex value used for the N escape
	 * @param pageCount value used for the P escape
	 * @return the expanded escape sequence
	 */
	private static String expandEscape(char code, VueBean vueBean,
			int pageIndex, int pageCount) {

		// The date and time come from the current moment at each call, so every date or time
		// escape is read separately.
		Calendar calendar = DateFormat.getInstance().getCalendar();
		calendar.setTime(new Date());
		NumberFormat numberFormat = NumberFormat.getInstance();
		// Two-digit padding means 5 becomes "05". It applies to the month, day, hour, minute and
		// second, but not to the year or weekday.
		numberFormat.setMinimumIntegerDigits(2);

		int commonFilePage = 0;
		PAN_CtlFileInfo comparedFileInfo = null;
		PAN_CtlFileInfo fileInfo;
		int page;
		// In a compare view the base bean supplies the primary file. A second, "compared" file may
		// be added and shown after a " / ".
		if (vueBean instanceof CompareVueBean) {
			CompareVueBean compareVueBean = (CompareVueBean) vueBean;
			fileInfo = compareVueBean.getBaseVueBean().getFileInfo();
			page = compareVueBean.getBaseVueBean().getPage();
			PAN_CtlCompareFile compareFile = compareVueBean.getCompareFile();
			if (compareFile != null) {
				switch (compareVueBean.getBaseVueBean().getViewer().getViewState()) {
					// View type 2 shows the compare file itself as the primary file.
					case 2:
						fileInfo = compareFile.getFileInfo();
						page = compareFile.getPage();
						break;
					// View type 3 keeps the base file as primary and reports the compare file as
					// the second entry.
					case 3:
						comparedFileInfo = compareFile.getFileInfo();
						commonFilePage = compareFile.getPage();
						break;
					default:
						// keep the base file info
						break;
				}
			} else {
				// Without a compare file, the compared bean supplies the second entry.
				comparedFileInfo = compareVueBean.getComparedVueBean().getFileInfo();
				commonFilePage = compareVueBean.getComparedVueBean().getPage();
			}
		} else {
			fileInfo = vueBean.getFileInfo();
			page = vueBean.getPage();
		}

		String filename = fileInfo.getFileName();
		String commonFilename = (comparedFileInfo == null) ? null : comparedFileInfo.getFileName();
		String result = null;
		
		switch (code) {
			case 'b': // base name
				result = joinNonEmpty(getBaseName(filename), getBaseName(commonFilename));
				break;
			case 'd': // directory
				result = joinNonEmpty(getDirectory(filename), getDirectory(commonFilename));
				break;
			case 'e': // extension
				result = joinNonEmpty(getExtension(filename), getExtension(commonFilename));
				break;
			case 'f': // full path
				result = joinNonEmpty(stripServerPrefix(filename), stripServerPrefix(commonFilename));
				break;
			case 'n': // total number of pages
				result = joinNonEmpty(formatPageCount(fileInfo), formatPageCount(comparedFileInfo));
				break;
			case 'p': // page number
				result = joinNonEmpty(formatPage(page), formatPage(commonFilePage));
				break;
			case 'r': // newline
				result = "\n";
				break;
			case 'v': // drive letter
				result = joinNonEmpty(getDriveLetter(filename), getDriveLetter(commonFilename));
				break;
			case '%': // a % character
				result = "%";
				break;
			case 'Y': // Year
				result = Integer.toString(calendar.get(Calendar.YEAR));
				break;
			case 'M': // Month
				// Calendar months count from zero, so 1 is added. January becomes "01".
				result = numberFormat.format(calendar.get(Calendar.MONTH) + 1);
				break;
			case 'D': // Day
				result = numberFormat.format(calendar.get(Calendar.DAY_OF_MONTH));
				break;
			case 'H': // Hours: 0-23
				result = numberFormat.format(calendar.get(Calendar.HOUR_OF_DAY));
				break;
			case 'U': // Minutes
				result = numberFormat.format(calendar.get(Calendar.MINUTE));
				break;
			case 'S': // Seconds
				result = numberFormat.format(calendar.get(Calendar.SECOND));
				break;
			case 'W': // Day of the Week (1=Sunday, 7=Saturday)
				result = Integer.toString(calendar.get(Calendar.DAY_OF_WEEK));
				break;
			case 'N':
				// pageIndex is printed as given, and a negative value yields empty text.
				result = (pageIndex < 0) ? "" : Integer.toString(pageIndex);
				break;
			case 'P':
				// The value shown is pageCount + 1. For example, 9 shows as "10", and a negative
				// value yields empty text.
				result = (pageCount < 0) ? "" : Integer.toString(pageCount + 1);
				break;
			default: // invalid escape sequence -- do nothing
				result = "";
				break;
		}
		return result;
	}

	//returns the local path, stripping off the upload/server portion
	private static String stripServerPrefix(String fileName) {
		if (fileName == null) {
			return "";
		}

		if (fileName.startsWith(UPLOAD_PREFIX)) {
			int index = UPLOAD_PREFIX_LENGTH;
			if (fileName.startsWith(DOUBLE_SLASH, index)) {
				// We have a URL-style path, skip the host name.
				index = fileName.indexOf("/", index + DOUBLE_SLASH_LENGTH);
				if (index > 0) {
					fileName = fileName.substring(index + 1);
				}
			}
		} else if (fileName.startsWith(SERVER_ROOT_PREFIX)) {
			fileName = fileName.substring(SERVER_ROOT_PREFIX_LENGTH);
		}
		return fileName;
	}

	private static String getDriveLetter(String fileName) {
		if (fileName != null) {
			if (fileName.startsWith(UPLOAD_PREFIX)) {
				fileName = fileName.substring(UPLOAD_PREFIX_LENGTH);
			}
			if (fileName.startsWith(SERVER_PREFIX)) {
				fileName = fileName.substring(SERVER_PREFIX_LENGTH);
			}
			// The drive letter is the character before the first colon. For example,
			// "C:\dir\a.txt" gives "C:", and a leading colon gives empty text.
			int index = fileName.indexOf(':');
			if (index > 0) {
				return fileName.substring(index - 1, index + 1);
			}
		}
		return "";
	}

	private static String getDirectory(String fileName) {
		if (fileName != null) {
			fileName = stripServerPrefix(fileName);
			// A backslash takes priority over a forward slash. The trailing separator is kept, so
			// "C:\dir\a.txt" gives "C:\dir\".
			int index = fileName.lastIndexOf("\\");
			if (index < 0) {
				index = fileName.lastIndexOf("/");
			}
			// A separator at position 0 gives empty text, so "/a.txt" has no directory.
			if (index > 0) {
				return fileName.substring(0, index + 1);
			}
		}
		return "";
	}

	private static String getBaseName(String fileName) {
		if (fileName != null) {
			// No server prefix is stripped here. Only the part after the last separator counts.
			int firstIndex = fileName.lastIndexOf("\\");
			if (firstIndex < 0) {
				firstIndex = fileName.lastIndexOf("/");
			}
			int lastIndex = fileName.lastIndexOf('.');
			// A base name exists only when a dot follows the last separator. "dir/a.txt" gives
			// "a", while "a" or "dir.x/a" gives empty text.
			if (firstIndex < lastIndex) {
				return fileName.substring(firstIndex + 1, lastIndex);
			}
		}
		return "";
	}

	private static String getExtension(String fileName) {
		if (fileName != null) {
			// The extension includes the dot, so "a.txt" gives ".txt". A name starting with its
			// only dot gives empty text.
			int index = fileName.lastIndexOf('.');
			if (index > 0) {
				return fileName.substring(index);
			}
		}
		return "";
	}

	private static String formatPageCount(PAN_CtlFileInfo fileInfo) {
		return (fileInfo != null) ? Integer.toString(fileInfo.getPagesNumber()) : "";
	}

	private static String formatPage(int page) {
		// Page numbers of zero or less give empty text, so an unset compared page drops out of the
		// join.
		return (page > 0) ? Integer.toString(page) : "";
	}

	private static String joinNonEmpty(String first, String second) {
		// The second value is added only when it is non-empty. For example, "a" and "b" give "a /
		// b", while "a" and "" give "a".
		if (second != null && second.length() != 0) {
			return first + " / " + second;
		} else {
			return first;
		}
	}

}
