package com.melsanor.vuelink.util;

import com.melsanor.vuelink.io.VueBaOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Representation of one part of an input HTTP request stream.  HTTP specs allow multipart
 * content, which is specified by the "multipart/form-data" content type.  This type
 * includes a "boundary" delimiter, which is specified in the HTTP header. 
 */
public class HttpRequestPart
{
    /**
     * Only a content type starting with exactly this text, in this case, is treated as multipart.
     */
    private static final String MULTIPART_TYPE = "multipart/form-data";
    private static final String MULTIPART_DISPOSITION = "Content-Disposition: form-data; name=";
    private static final String MULTIPART_CONTENT_TYPE = "Content-Type:";

    /**
     * This is the most bytes one readLine call returns. A longer line arrives over several reads,
     * and only its last piece carries the '\n'.
     */
    private static final int BUFFER_SIZE = 64*1024;

    private static final Logger m_logger = LogManager.getLogger(HttpRequestPart.class);

    private final String m_header;
    private final String m_contentType;
    
    private int m_contentLength = -1;
    private Object m_content = null;

    
    /**
     * Clean up a string -- remove surrounding quotes
     * 
     * @param str
     *          string to clean up
     * @return
     *          The cleaned string
     */
    public static final String cleanupString(String str)
    {
        // The trimmed string must be non-empty, because charAt(0) is read unconditionally. Quotes
        // are removed only when both ends have one, so "file" in quotes becomes file.
        str = str.trim();
        if ((str.charAt(0) == '"') && (str.charAt(str.length()-1) == '"'))
            str = str.substring(1, str.length()-1);
        return str;
    }

    /**
     * Extracts the multiple parts from an HttpRequest
     * 
     * @param request
     *          HTTP request
     * @return
     *          A list containing the different parts of the request.  A part named "file"
     *          holds its content in a temporary File; any other part holds an InputStream.
     *          A request that isn't multipart gives a single part named "xml".
     * @throws Exception
     *          if problems are encountered
     */
    public static ArrayList<HttpRequestPart> extractRequestParts(HttpServletRequest request) throws Exception
    {
        // A request that isn't multipart is not read here. Its whole body stays in the servlet
        // input stream held by the single "xml" part.
        if (!isRequestMultipart(request))
        {
            ArrayList<HttpRequestPart> list = new ArrayList<HttpRequestPart>(1);
            list.add(new HttpRequestPart(request));
            return list;
        }
        else
        {
            String boundary = getBoundary(request);
            if (boundary == null)
                throw new IllegalArgumentException("Multipart HTTP request without boundary delimiter");

            ArrayList<HttpRequestPart> list = new ArrayList<HttpRequestPart>(2);
            
            // For boundary "abc" this is "--abc--" (7 bytes). Its first 5 bytes match every
            // delimiter line, and all 7 match only the closing one.
            final byte[] boundaryEnd = ("--" + boundary + "--").getBytes("ASCII");
            final ServletInputStream contentStream = request.getInputStream();
            final byte[] buffer = new byte[BUFFER_SIZE];

            HttpRequestPart currentPart = null;
            OutputStream currentStream = null;
            Object currentObj = null;
            int currentLength = 0;
            int bytesRead;
            boolean needsNewLine = false;
            boolean needsCarriageReturn = false;
            while (true)
            {
                bytesRead = contentStream.readLine(buffer, 0, buffer.length);
                if (bytesRead < 0)
                {
                    //  End of the stream while a part is still open
                    if (currentStream != null)
                    {
                        // The stream is closed before throwing so that an open temporary file
                        // handle is released.
                        currentStream.close();
                        throw new IllegalArgumentException("End of stream before boundary is reached");
                    }
                    break;
                }

                //  Not a boundary line: it is a content line of the ongoing part
                if (!ByteArrayUtil.equals(boundaryEnd, buffer, boundaryEnd.length-2))
                {
                    // The '\n' held back from the previous line is written only now, since another
                    // content line shows it was part of the content.
                    if (needsNewLine)
                    {
                        if (needsCarriageReturn)
                        {
                            currentStream.write('\r');
                            ++currentLength;
                        }
                        currentStream.write('\n');
                        ++currentLength;
                    }
                    //  Hold back the trailing newline; it belongs to the content only
                    //  if another content line follows
                    needsNewLine = false;
                    needsCarriageReturn = false;
                    // The '\n' and a '\r' just before it are held back. For a line "ab\r\n", the
                    // bytes "ab" (2) are written now and the "\r\n" waits.
                    if (buffer[bytesRead-1] == '\n')
                    {
                        needsNewLine = true;
                        --bytesRead;
                        if ((bytesRead > 0) && (buffer[bytesRead-1] == '\r'))
                        {
                            needsCarriageReturn = true;
                            --bytesRead;
                        }
                    }
                    currentStream.write(buffer, 0, bytesRead);
                    currentLength += bytesRead;
                    
                    continue;
                }
                
                //  Boundary reached: save the part we were working on
                if (currentStream != null)
                {
                    // A '\n' still held at a boundary is dropped, so a part's content never ends
                    // with the newline that precedes its delimiter.
                    needsNewLine = false;
                    currentStream.close();
                    // currentStream and currentObj are always assigned together further down, so a
                    // non-null stream comes with a non-null object.
                    if (currentObj == null)
                        throw new IllegalStateException("No attached object to multipart stream!");

                    //  Make sure a VueBaOutputStream is saved as an Object InputStream
                    if (currentObj instanceof VueBaOutputStream)
                    {
                        VueBaOutputStream str = (VueBaOutputStream) currentObj;
                        if (str.size() < 1024)
                            System.out.println("|" + str.toString() + "|");
                        // Parts other than "file" reach callers as an InputStream over the
                        // buffered bytes. "file" parts stay as a File.
                        currentObj = str.getInputStream();
                    }
                    m_logger.info("currentLength = " + currentLength);
                    m_logger.info("currentObj    = " + currentObj);
                    // Each part comes fresh from the constructor at the bottom of the loop, so
                    // these set-once calls succeed once per part.
                    currentPart.setContentLength(currentLength);
                    currentPart.setContent(currentObj);
                    
                    list.add(currentPart);
                }

                //  Closing boundary, no more parts
                if (ByteArrayUtil.equals(boundaryEnd, buffer, boundaryEnd.length))
                    break;

                //  New object: read some headers
                String type = null;
                String disposition = null;
                // At most five header lines are read, and a blank or empty line ends them early.
                // Any further header line would be written as content.
                for (int index = 0; index < 5; ++index)
                {
                    // read next line
                    bytesRead = contentStream.readLine(buffer, 0, buffer.length);

                    if (bytesRead <= 0)
                    {
                        if (bytesRead < 0)
                            throw new IllegalArgumentException("Unexpected EOF while processing multipart headers");
                        break;
                    }

                    // The line is decoded with the platform default charset. Header names are
                    // matched case-sensitively, and the disposition value is the rest of the line
                    // after the prefix, up to any following parameter.
                    String str = new String(buffer, 0, bytesRead);
                    if (str.trim().length() == 0)   //  blank line, end of headers
                        break;
                    else if (str.startsWith(MULTIPART_CONTENT_TYPE))
                        type = cleanupString(str.substring(MULTIPART_CONTENT_TYPE.length()));
                    else if (str.startsWith(MULTIPART_DISPOSITION))
                    {
                        String name = str.substring(MULTIPART_DISPOSITION.length());
                        int semi = name.indexOf(';');
                        if (semi != -1)
                            name = name.substring(0, semi);
                        disposition = cleanupString(name);
                    }
                    else
                        m_logger.info("Ignoring line " + str);
                }

                // Only a part whose name is exactly file goes to a temporary file. This class
                // never deletes it, so whoever takes the File from the part owns it.
                if ("file".equals(disposition))
                {
                    File tmp = File.createTempFile("~jvs", ".tmp");
                    currentStream = new FileOutputStream(tmp);
                    currentObj = tmp;
                }
                else
                {
                    VueBaOutputStream str = new VueBaOutputStream();
                    currentStream = str;
                    currentObj = str;
                }

                //  Prepare for the next part
                currentLength = 0;
                // disposition and type stay null when their header lines are absent.
                currentPart = new HttpRequestPart(disposition, type);
            }

            contentStream.close();
            return list;
        }
    }
    
    /**
     * Determine whether the request is a multipart (multiple item) request or not
     * 
     * @param request
     *          HTTP request
     * @return
     *          true if it is multipart, false if not
     */
    private static boolean isRequestMultipart(HttpServletRequest request)
    {
        final String type = request.getContentType();
        boolean isMultipart = false;
        if ((type != null) && (type.length() > 0))
            isMultipart = type.startsWith(MULTIPART_TYPE);

        return isMultipart;
    }

    /**
     * Get the content boundary, if the request is multipart
     * @param request
     *          HTTP request
     * @return
     *          The boundary string, or null if the request isn't multipart
     */
    private static String getBoundary(HttpServletRequest request)
    {
        String boundary = null;

        if (isRequestMultipart(request))
        {
            final String type = request.getContentType();
            final String BOUNDARY_STR = "boundary=";
            // The text after "boundary=" up to any later parameter is taken, without quotes.
            // "multipart/form-data; boundary=xyz" yields xyz.
            int index = type.indexOf(BOUNDARY_STR);
            if (index != -1)
            {
                boundary = type.substring(index + BOUNDARY_STR.length());
                int end = boundary.indexOf(';');
                if (end != -1)
                    boundary = boundary.substring(0, end);
                if (boundary.trim().length() > 0)
                    boundary = cleanupString(boundary);
            }
        }
        
        return boundary;
    }

    /**
     * Get the header, or name, of this request part
     * 
     * @return
     *          The header
     */
    public String getHeader()
    {
        return m_header;
    }

    /**
     * Get the content type; for example, this might be "text/xml" or "image/gif"
     * 
     * @return
     *          The content type
     */
    public String getContentType()
    {
        return m_contentType;
    }

    /**
     * Get the length of this part of the request
     * 
     * @return
     *          The request length
     */
    public int getContentLength()
    {
        return m_contentLength;
    }

    /**
     * Get the actual content of this part of the request
     * 
     * @return
     *          the part content
     */
    public Object getContent() throws IllegalStateException
    {
        if (m_content == null)
            throw new IllegalStateException("Content hasn't been set yet");
        return m_content;
    }

    /**
     * Constructs a HTTP request part with the given header and content type.  The header may be null
     * 
     * @param header
     *          "header", or name, of the part of the request
     * @param contentType
     *          The HTTP content type
     */
    private HttpRequestPart(String header, String contentType)
    {
        m_header = header;
        m_contentType = contentType;
    }

    /**
     * Constructs a HTTP request part with the given header, content type, and content
     * length.
     * 
     * @param header
     *          The header, or name, of the part of the request
     * @param contentType
     *          The HTTP content type
     * @param contentLength
     *          The length of the content data
     */
    private HttpRequestPart(String header, String contentType, int contentLength)
    {
        m_header = header;
        m_contentType = contentType;
        m_contentLength = contentLength;
    }

    /**
     * Constuct a HTTP request part with the given input to represent the entire 
     * request.  The header is set to "xml", the content length is set
     * to the content length of the request, and the content type
     * is set to the content type of the request.
     * 
     * @param request
     *          HTTP request
     */
    private HttpRequestPart(HttpServletRequest request) throws IOException
    {
        // getContentLength gives -1 when the request states no length.
        m_header = "xml";
        m_contentType = request.getContentType();
        m_contentLength = request.getContentLength();
        m_content = request.getInputStream();
    }

    /**
     * Sets the content length.  Can be set only once.
     * 
     * @param length
     *          The length
     */
    private void setContentLength(int length) throws IllegalStateException
    {
        // -1 is the unset marker, matching the field initialiser.
        if (m_contentLength != -1)
            throw new IllegalStateException("Content length has already been set");
        
        m_contentLength = length;
    }
    
    /**
     * Sets the request content.  It can be set only once.
     *   
     * @param content
     *          request content
     */
    private void setContent(Object content) throws IllegalStateException
    {
        if (m_content != null)
            throw new IllegalStateException("Content has already been set");
        
        m_content = content;
    }
}
