package com.melsanor.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VueJNLPServlet extends HttpServlet {

    private static final String CODEBASE_HOST_PLACEHOLDER = "__CODEBASE-HOST__";
    private static final String AV_PARAMS_PLACEHOLDER = "<!-- AutoVue Client Parameters to be added dynamically by VueJNLPServlet -->";
    private String m_URLDir;
    protected TreeSet<String> m_Cookies;

    /**
     * Initializes the servlet.
     *
     */
    @Override
    public void init() throws ServletException {
        log("Initializing");
        final Enumeration<String> eParamNames = getServletConfig().getInitParameterNames();
        while (eParamNames.hasMoreElements()) {
            final String pName = eParamNames.nextElement();
            String pValue = getServletConfig().getInitParameter(pName);
            // Parameter names are matched ignoring case. A "Cookies" value of "false", or no such
            // parameter, leaves m_Cookies null, so cookies are never forwarded.
            if (pName.equalsIgnoreCase("URL-Dir")) {
                //Directory in the application where we store the autovue.jnlp file
                m_URLDir = pValue;
            } else if (pName.equalsIgnoreCase("Cookies") && !pValue.equalsIgnoreCase("false")) {
                //Set could reference a specific list of cookie to forward
                //or can be empty which means to forward all cookies (config parameter is true)
                m_Cookies = new TreeSet<>();
                // A value of "true" leaves the set empty, which means forward every cookie. Any
                // other value except "false" is read as a list of names.
                if (!pValue.equalsIgnoreCase("true")) {
                    //Semicolon separated list of cookies names to forward to AutoVue
                    StringTokenizer tokens = new StringTokenizer(pValue);
                    while (tokens.hasMoreTokens()) {
                        // Passing ";" makes the semicolon the only delimiter from the first call
                        // on, so names are split on semicolons only and empty entries such as ";;"
                        // are skipped.
                        m_Cookies.add(tokens.nextToken(";"));
                    }
                }
            }
        }

        //Check the entered values. We cannot work without the template
        //directory. Throw an exception if not found.
        if (m_URLDir == null) {
            // Failing init keeps the servlet out of service, since every request needs the
            // template directory.
            throw new ServletException("Failed to intialize: The paramter URL_Dir missing in Web Config File");
        }
        log("Initialized");
    }

    /**
     * Takes an HTTP QueryString as the input or HTTP Post data as input in
     * key=value format. Writes the JNLP file built from the template, with the
     * key value pairs added as AutoVue parameters, back to the client.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    private void processRequest(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        byte[] encryptKey = null;
        String codebaseHost = null;
        final TreeMap params = new TreeMap();
        String pName, pValue;

        for (Enumeration eParamNames = request.getParameterNames(); eParamNames.hasMoreElements();) {
            pName = (String)eParamNames.nextElement();
            pValue = request.getParameter(pName);

            // A malformed hex key comes back as an empty array, which getCookies treats as
            // encryption requested without a usable key.
            if (pName.equalsIgnoreCase("EncryptionKey")) {
                encryptKey = deserializeMsg(pValue);
            } else if (pName.equalsIgnoreCase("CodebaseHost")) {
                codebaseHost = pValue;
            } else {
                //make sure we decode because the client encodes the param values
                //so that it does not blow up if the value includes an =
                pValue = URLDecoder.decode(pValue, "UTF-8");
                // Name and value are both escaped before being stored. The TreeMap writes
                // arguments sorted by escaped name, and only the first value of a repeated
                // parameter is used.
                params.put(escapeXMLText(pName), escapeXMLText(pValue));
            }
        }

        final String cookies = getCookies(request, encryptKey);
        if (cookies != null) {
            // This is put after the loop, so it overwrites any request parameter named exactly
            // "COOKIES". The value is either CDATA-wrapped or hex, so it skips escapeXMLText.
            params.put("COOKIES", cookies);
        }

        //Get the template JNLP file used as the basis
        //to generate the 'AutoVue in one-click' JNLP file
        final String resourceName = m_URLDir + "/autovue.jnlp";
        // The path is relative to the web application, e.g. URL-Dir "/jnlp" reads
        // "/jnlp/autovue.jnlp".
        final InputStream is = getServletConfig().getServletContext().getResourceAsStream(resourceName);
        if (is == null) {
            final String msg = "Failed to generate JNLP file as there is no template to read from specified location " + resourceName;
            log("ERROR: " + msg);
            response.setContentType("text/plain");
            final PrintWriter out = response.getWriter();
            out.println("Error.  Reason: " + msg);
        } else {
            response.setContentType("application/x-java-jnlp-file");
            final PrintWriter out = response.getWriter();
            //generate 'AutoVue in one-click' file by doing some processing instead of just a plain copy of
            //the template. Replace placeholder for AutoVue parameters and codebase host
            generateJNLPFile(params, codebaseHost, is, out);
        }
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(
        final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        // GET query strings and POST form data go through the same path.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Java Servlet in charge of generating the JNLP file required to launch AutoVue through Java Web Start";
    }

    /**
     * Loops through list of cookies and creates a lineitem that can be part of
     * the initial http request header send to the AutoVue client
     *
     * @param request
     * @param encryptKey
     * @return
     * @throws IOException
     */
    protected String getCookies(
        final HttpServletRequest request, final byte[] encryptKey)
        throws IOException {

        final String cookieString = collectCookies(request);

        if (cookieString == null) {
            return null;
        } else if (encryptKey == null) {
            return escapeXML(cookieString);
        } else if (encryptKey.length == 0) {
            log("Encryption requested but no encryption key. Cookies not forwarded");
            return null;
        } else {
            // If encryption fails this returns null, so no COOKIES argument is written.
            return encrypt(cookieString.getBytes("UTF-8"), encryptKey);
        }
    }

    /**
     * Create the initial http request header line item based on the cookies in
     * the current request and keep only the ones that we were configured to
     * forward
     *
     * @param request
     * @return
     */
    protected String collectCookies(final HttpServletRequest request) {
        String aCookieString = null;

        //If cookies were configured add them to the request header.
        if (m_Cookies != null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {

                //If the set is empty we forward all cookies so add that cookie
                //If it contains a list of cookies add specified cookies
                if (m_Cookies.isEmpty() || m_Cookies.contains(cookie.getName())) {
                    // The first match has no prefix, so names are joined as "A=1;B=2" with no
                    // leading ';'.
                    final String prefix = (aCookieString == null) ? "" : aCookieString + ";";
                    aCookieString = prefix + cookie.getName() + '=' + cookie.getValue();
                }
            }
        }
        return aCookieString;
    }

    /**
     * AES encrypt the input data using a randomly generated AES key. Then RSA
     * encrypt the AES key using the public key received from the client. The
     * encrypted data is then encoded as a HEX-serialized String
     *
     * @param data
     * @param pubKeyAsBytes
     * @return
     */
    private String encrypt(final byte[] data, final byte[] pubKeyAsBytes) {

        try {
            //Generate a 128-bit AES key
            final KeyGenerator aesKeyGen = KeyGenerator.getInstance("AES");
            aesKeyGen.init(128);
            final SecretKey aesKey = aesKeyGen.generateKey();

            // Encrypt the data using the AES key
            final Cipher encryptingCipher = Cipher.getInstance("AES");
            encryptingCipher.init(Cipher.ENCRYPT_MODE, aesKey);
            final byte[] encryptedData = encryptingCipher.doFinal(data);

            //Use public key to RSA encrypt the AES key
            final X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(pubKeyAsBytes);
            final KeyFactory rsaKeyGen = KeyFactory.getInstance("RSA");
            final PublicKey decodedPublicKey = rsaKeyGen.generatePublic(publicKeySpec);
            final Cipher keyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            keyCipher.init(Cipher.ENCRYPT_MODE, decodedPublicKey);
            // Only the 16 raw bytes of the AES key are RSA-encrypted. The client needs its private
            // key to recover them.
            final byte[] encryptedssKey = keyCipher.doFinal(aesKey.getEncoded());
            // The format is "<hex data>-<hex key>". Hex never holds '-', so the first dash splits
            // the two parts.
            return serializeMsg(encryptedData) + '-' + serializeMsg(encryptedssKey);

        } catch (Exception e) {
            log("Failed to encrypt message", e);
            return null;
        }
    }

    /**
     * Write the JNLP file in the output stream, replacing the placeholder for
     * autovue parameters and codebase host with the correct values. Copies any
     * other line of the file as is
     *
     * @param parameters
     * @param codebaseHost
     * @param templateStream
     * @param out
     */
    private void generateJNLPFile(
        final TreeMap<String, String> parameters,
        final String codebaseHost,
        final InputStream templateStream,
        final PrintWriter out) {
        try (final Scanner scanner = new Scanner(templateStream)) {
            while (scanner.hasNextLine()) {
                final String line = scanner.nextLine();

                // The whole placeholder line is replaced, so any other text on it is dropped. A
                // line holding both placeholders only gets the parameters.
                if (line.contains(AV_PARAMS_PLACEHOLDER)) {
                    //When we see the comment for AutoVue parameters, insert them in the JNLP
                    //file since we were able to get them as part of the runtime http request
                    insertAutoVueParameters(parameters, out);
                } else if (line.contains(CODEBASE_HOST_PLACEHOLDER)) {
                    //When we see the place where codebase is defined insert the codebase host
                    //name retrieved as part of the runtime http request
                    if (codebaseHost != null) {
                        // The host is escaped before substitution, and every occurrence on the
                        // line is replaced.
                        out.println(line.replace(CODEBASE_HOST_PLACEHOLDER, escapeXMLText(codebaseHost)));
                    } else {
                        log("Code base not defined, will not be able to start AutoVue");
                        // The placeholder is left in the output as is.
                        out.println(line);
                    }
                } else {
                    //All other lines we forward as is.
                    out.println(line);
                }
            }
        }
    }

    private void insertAutoVueParameters(
        final TreeMap<String, String> parameters,
        final PrintWriter out) {
        for (String parameterName : parameters.keySet()) {
            // Each entry becomes e.g. "<argument>-paramFILENAME=a&amp;b</argument>". Values were
            // escaped when stored, so they are printed unchanged here.
            out.print("\t\t<argument>-param");
            out.print(parameterName + "="
                + parameters.get(parameterName));
            out.println("</argument>");
        }
    }

    /**
     * Two hex digits per byte, e.g. "0aff" gives {0x0A, 0xFF}. Null, empty or odd-length input, or
     * a non-hex pair, yields an empty array, never null.
     */
    private byte[] deserializeMsg(final String str) {
        try {
            if (str != null && str.length() > 0 && str.length() % 2 == 0) {
                byte result[] = new byte[str.length() / 2];
                for (int i = 0; i < result.length; i++) {
                    result[i] =
                        (byte) (Integer.parseInt(str.substring(2 * i,
                            2 * i + 2), 16) & 0xff);
                }
                return result;
            }

            log("Invalid key string : null, empty, or length not even = >" +
                str + "<");
        } catch (NumberFormatException nfe) {
            log("Failed to parse HEX serialized string", nfe);
        }
        return new byte[0];
    }

    /**
     * Lower-case hex with two digits per byte, e.g. {0x0A, (byte)0xFF} gives "0aff". Null or empty
     * input returns null.
     */
    private String serializeMsg(final byte[] b) {

        String result = null;
        if (b != null && b.length != 0) {
            result = "";

            for (int i = 0; i < b.length; i++) {
                String s = Integer.toHexString(b[i] & 0xff);
                // A single digit is zero-padded so every byte takes exactly two characters, which
                // deserializeMsg relies on.
                if (s.length() == 1) {
                    s = "0" + s;
                }
                result += s;
            }
        }
        return result;
    }

    private String escapeXML(final String in) {
        if (in == null) {
            return null;
        }
        // An embedded "]]>" would end the section early, so it is split across two sections. For
        // example, "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
        return "<![CDATA[" + in.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    // Escapes XML special characters so request values cannot alter the JNLP structure
    private String escapeXMLText(final String in) {
        if (in == null) {
            return null;
        }
        // '&' is replaced first so the entities added by the later replacements are not escaped
        // again.
        return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

}
