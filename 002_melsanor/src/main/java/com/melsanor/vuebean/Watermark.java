/*
 * Draws a red text watermark over the client area of a VueBean. load reads the template text,
 * orientation, font and position factors from the "Watermark" profile section, then collects every
 * %X<name> property name in the text and fetches those properties once. Each call to draw expands
 * the template again, substituting date and time, page counts, parts of the file name and the
 * fetched property values. It then places the resulting lines vertically by the y factor and
 * centres each line on the x factor. load must run before draw for properties to resolve.
 */
package com.melsanor.vuebean;

import com.melsanor.common.StringUtil;
import com.melsanor.core.Property;
import com.melsanor.util.Profile;
import com.melsanor.util.StringTokenizer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

  /**
   * This class contains declaration and implementation of Watermark.
   * @see VueBean
   */
  class Watermark
   implements Serializable
  {
    static final long serialVersionUID=-6890580566479074367L;
    public static final int ORIENTATION_TOP = 0;
    public static final int ORIENTATION_MIDDLE = 1;
    public static final int ORIENTATION_BOTTOM = 2;

    /**
     * Section and key names looked up in the Profile by load.
     */
    public static final String SECTION_NAME = "Watermark";
    public static final String KEY_TEXT = "Text";
    public static final String KEY_FONT_NAME = "FontName";
    public static final String KEY_FONT_STYLE = "FontStyle";
    public static final String KEY_FONT_SIZE = "FontSize";
    public static final String KEY_X_FACTOR = "XFactor";
    public static final String KEY_Y_FACTOR = "YFactor";
    public static final String KEY_ORIENTATION = "Orientation";

    /**
     * Supplies the client rectangle, the file name, the page numbers and the property lookups.
     */
    private VueBean m_vueBean = null;

    /**
     * Filled by parseDmsProperties; null when the template has no %X references.
     */
    private Property m_dmsProperties[] = null;
    private String m_text;
    private int m_orientation;
    private Font m_font;
    /**
     * Fractions of the client width and height that anchor the text; 0.5 is the centre and 1.0 the
     * right or bottom edge.
     */
    private double m_xFactor;
    private double m_yFactor;


    public Watermark (VueBean vueBean)
    {
      m_vueBean = vueBean;
      m_text = "";
      m_orientation = ORIENTATION_MIDDLE;
      m_font = new Font("Serif", Font.ITALIC, 12);
      m_xFactor = 1.0;
      m_yFactor = 1.0;
    }


    /**
     * The current font's name, style and size are the defaults for missing keys, while missing
     * factors fall back to 1.0 rather than to their current values.
     */
    public void load (Profile p)
    {
      String fontName = m_font.getName();
      int fontStyle = m_font.getStyle();
      int fontSize = m_font.getSize();
      m_text = p.getString(SECTION_NAME, KEY_TEXT, "");
      m_orientation = p.getInteger(SECTION_NAME, KEY_ORIENTATION, ORIENTATION_MIDDLE);
      fontName = p.getString(SECTION_NAME, KEY_FONT_NAME, fontName);
      fontStyle = p.getInteger(SECTION_NAME, KEY_FONT_STYLE, fontStyle);
      fontSize = p.getInteger(SECTION_NAME, KEY_FONT_SIZE, fontSize);
      m_font = new Font(fontName, fontStyle, fontSize);
      m_xFactor = p.getDouble(SECTION_NAME, KEY_X_FACTOR, 1.0);
      m_yFactor = p.getDouble(SECTION_NAME, KEY_Y_FACTOR, 1.0);

      // Must follow the read of the text, because the property names are taken from the new
      // template.
      parseDmsProperties(m_text);
    }

    public void draw (Graphics g)
    {

            String expText = new String(expandTemplate(m_text, null));

            Rectangle clientRect = m_vueBean.getClientRect();
            FontMetrics metric = g.getFontMetrics(m_font);
            g.setFont(m_font);
            g.setColor(Color.red);

            // An empty expansion still counts as one line, so the placement below never divides
            // space among zero lines.
            int count = 1;
            if( expText.length() > 0)  count = Math.max(1, StringUtil.breakText(expText, "\n").length );



            int y;
            // The y value is a baseline. Example: client y 0, height 600, yFactor 0.5, font height
            // 20 and 3 lines give factor 300, so y = 300 - (3/2)*20 = 280 by integer division.
            // With yFactor 1.0, y starts at 580 and is pulled up to 540 so all three lines fit.
            // When factor is no more than the block height, y becomes one line height.
            int factor = (int )(clientRect.height*m_yFactor);
            factor = clientRect.y + factor;
            if (factor > count*metric.getHeight()){
            y = factor - (count/2)*metric.getHeight();
            if (y + count*metric.getHeight() > clientRect.y + clientRect.height)
            y = clientRect.y + clientRect.height - (count)*metric.getHeight();
            }
            else
            y = metric.getHeight();
            int x = clientRect.x + (int )(clientRect.width*m_xFactor);
            
            StringTokenizer tokenizer = new StringTokenizer(expText,"\n");
            String sl ;
            while(tokenizer.hasMoreTokens())
            {
              sl = tokenizer.nextToken();
              // Half the line width decides the start. It starts at 5 when the half width exceeds
              // x. It is right-aligned 5 pixels inside the width when less than a quarter of the
              // line width remains right of x. Otherwise it is centred on x. Example: width 800,
              // xFactor 1.0 and a 200-pixel line give z = 595; xFactor 0.5 gives 300.
              int h_2 = metric.stringWidth(sl)/2;
              int z;
              if (h_2 > x)
                  z = 5;
              else if (clientRect.width - x < h_2/2)
                  z = clientRect.width - 2*h_2 - 5;
              else 
                  z = x - h_2;

              g.drawString(sl, z, y);
                // Each following line sits one font height below the last.
                y += metric.getHeight();
            }
    }

    /**
     * Expands one single-character code, using a calendar set to the current time and the bean's
     * file name. An unknown code yields an empty string.
     */
    private String expandToken (char token)
    {

        Calendar calendar = DateFormat.getInstance().getCalendar();
        calendar.setTime(new Date());

        NumberFormat numberFormat = NumberFormat.getInstance();
        // Forces two digits, so 7 is formatted as "07".
        numberFormat.setMinimumIntegerDigits(2);

        String fullName = m_vueBean.getFile();
        int index, indexPoint;

        switch (token)
          {
            case '%':           // % character
                return("%");



            case 'n':           // Total number of pages in the document
                return(Integer.toString(m_vueBean.getFileInfo().getPagesNumber()));

            case 'p':           // Current page number
                return(Integer.toString(m_vueBean.getPage()));

            case 'H':           // Current hour, 2 numeric digits ("00" to "23")
                return(numberFormat.format(calendar.get(Calendar.HOUR_OF_DAY)));

            case 'M':           // Current month of the year, 2 numeric digits ("01" to "12")
                return(numberFormat.format(calendar.get(Calendar.MONTH) + 1));

            case 'D':           // Current date, 2 numeric digits ("01" to "31")
                return(numberFormat.format(calendar.get(Calendar.DAY_OF_MONTH)));

            case 'Y':           // Current year, 4 numeric digits
                return(Integer.toString(calendar.get(Calendar.YEAR)));

            case 'W':           // Current day of the week, 1 numeric digit, 1 for Sunday, 7 for Saturday
                return(Integer.toString(calendar.get(Calendar.DAY_OF_WEEK)));

            case 'U':           // Current minute, 2 numeric digits ("00" to "59")
                return(numberFormat.format(calendar.get(Calendar.MINUTE)));

            case 'S':           // Current second, 2 numeric digits ("00" to "59")
                return(numberFormat.format(calendar.get(Calendar.SECOND)));

            case 'd':           // Directory portion of filename including volume name with trailing backslash
                // The backslash is searched first and the slash only when there is none; a
                // separator at index 0 yields an empty string.
                index = fullName.lastIndexOf("\\");
                if (index < 0)
	                index = fullName.lastIndexOf("/");
                return((index > 0) ? fullName.substring(0, index + 1) : "");

            case 'b':           // Filename without path or extension
                index = fullName.lastIndexOf("\\");
                if (index < 0)
	                    index = fullName.lastIndexOf("/");
                indexPoint = fullName.lastIndexOf('.');
                // Example: for a name ending in "\docs\report.v1.pdf" this gives "report.v1". A
                // name without a dot, or with its last dot before the last separator, gives "".
                return((index < indexPoint) ? fullName.substring(index + 1, indexPoint) : "");

            case 'e':           // Filename extension only, with preceding dot
                indexPoint = fullName.lastIndexOf('.');
                return((indexPoint > 0) ? fullName.substring(indexPoint) : "");

            case 'f':           // Full filename
                return(fullName);

            case 'v':           // Volume portion of filename with trailing colon, if any
                int colon = fullName.indexOf(':');
                return((colon > 0) ? fullName.substring(0, colon + 1) : "");
                
            case 'r':           // Line break
                return("\n");

            default:
                return("");
          }
    }

    /**
     * Linear scan returning the value of the first property whose name matches exactly; no match,
     * no properties or a null value all give "".
     */
    private String findPropertyValue(String invariantInfName){
    	if (m_dmsProperties == null || m_dmsProperties.length == 0)
            return("");

        String propertyValue = "";
        for (int i = 0; i < m_dmsProperties.length; i++)
          {
                if (m_dmsProperties[i].getName().equals(invariantInfName))
                  {
                        propertyValue = m_dmsProperties[i].getValue();
                        break;
                  }
          }
            return((propertyValue == null) ? "" : propertyValue);
    }

    /**
     * Copies literal characters and replaces each %code with its expansion; "%%" yields "%" and a
     * trailing lone % is dropped. For %X, the text up to the first '<' is skipped and the name
     * runs to the first '>'. The property value is expanded recursively into the same buffer, so
     * values may contain codes themselves. Example: "Page %p of %n" can become "Page 3 of 10".
     */
    private StringBuffer expandTemplate (String template, StringBuffer buffer)
    {
        if (template == null)
          return(null);
        if (buffer == null)
          buffer = new StringBuffer();

        char sign;
        int pos = 0;

        while (pos < template.length())
          {
            sign = template.charAt(pos++);
            if (sign != '%')
              {

                buffer.append(sign);

                continue;
              }
            if (pos >= template.length())    // invalid template
              {

                continue;
              }
            sign = template.charAt(pos++);

            if ((sign == 'X') || (sign == 'x'))                // custom attribute: %X<attr_name>
              {
                String infNameBuff = template.substring(pos);
                int iBeg = infNameBuff.indexOf('<');
                int iEnd = infNameBuff.indexOf('>');
                // This covers a missing '>' (index -1) or one before the '<'; only "%X" is
                // consumed and the following text is copied literally.
                if (iEnd <= iBeg)
                  continue;
                pos += iEnd + 1;
                expandTemplate(findPropertyValue(infNameBuff.substring(iBeg+1, iEnd)), buffer);

              }

            else
              {
                buffer.append( expandToken(sign));

              }

          }

	return(buffer);
    }

    /**
     * Repeats the scan of expandTemplate but only collects %X names, duplicates included, so the
     * same "%%" escape applies: "%%X<a>" names no property. All names are then fetched in one
     * getProperties call.
     */
    private void parseDmsProperties (String template)
    {
        Vector dmsProperties_v = new Vector();
        char sign;
        int pos = 0;

        while (pos < template.length())
          {
            sign = template.charAt(pos++);
            if (sign != '%')
                continue;
            if (pos >= template.length())    // invalid template
                    continue;

            sign = template.charAt(pos++);

            if ((sign == 'X') || (sign == 'x'))                // custom attribute: %X<attr_name>
              {
                String infNameBuff = template.substring(pos);
                int iBeg = infNameBuff.indexOf('<');
                int iEnd = infNameBuff.indexOf('>');
                if (iEnd <= iBeg)
                    continue;
                pos += iEnd + 1;
                infNameBuff.substring(iBeg+1, iEnd);
                dmsProperties_v.addElement(infNameBuff.substring(iBeg+1, iEnd));
              }
        } // end while

        // With no names, the property cache is reset to null so that findPropertyValue returns ""
        // for everything.
        if (dmsProperties_v.size() > 0)
        {
        String[] dmsPropertiesNames = new String[dmsProperties_v.size()];
        dmsProperties_v.copyInto(dmsPropertiesNames);
        m_dmsProperties = m_vueBean.getProperties(dmsPropertiesNames);
        }
        else
        m_dmsProperties = null;
  }
}
