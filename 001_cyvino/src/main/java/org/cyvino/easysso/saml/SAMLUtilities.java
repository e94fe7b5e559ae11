/*
 * Static helpers for a SAML servlet flow. They turn Base64 or Base64-plus-raw-DEFLATE SAML
 * payloads into DOM elements and encode outgoing text the same ways. They also generate random
 * IDs, parse query strings, JSON string arrays and PEM text, write a prepared message to the
 * servlet response, and read the SAML session index and expiry instant from the HttpSession. Most
 * methods stand alone. readElementFromBase64 chains decodeBase64 with a decodeBase64Deflater
 * retry, and the marker methods wrap encodeBase64 and decodeBase64. The only shared state is the
 * static final Gson, SecureRandom and logger.
 */
package org.cyvino.easysso.saml;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.cyvino.easysso.saml.actions.SAMLAction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

/**
 * Contains utility methods for processing SAML.
 */
public class SAMLUtilities {

    /**
     * One Gson instance serves both parseStringArray and convertToObject.
     */
    private static final Gson GSON = new Gson();
    /**
     * parseStringArray returns this when Gson yields null, for example for a null input string or
     * the JSON literal null.
     */
    private static final String[] EMPTY = new String[0];

    /**
     * SAMLUtilities constants and variables
     */
    private static final String SAML_BUTTON_URL = "/plugins/servlet/easysso/dosaml";
    private static final Logger log = Logger.getLogger(SAMLUtilities.class);
    /**
     * Sixteen letters, so each 4-bit nibble 0..15 maps to one letter from 'a' to 'p'; nibble 10
     * maps to 'k'.
     */
    private static final char[] CHAR_MAPPING = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p'};
    private static final String BASE64_MARKER = "base64:";
    /**
     * Supplies the 20 random bytes at the start of every createID value.
     */
    private static final Random random = new SecureRandom();
    private static final String XML_INDENT_AMOUNT = "2";
    public static final String CERTIFICATE = "CERTIFICATE";
    public static final String PRIVATE_KEY = "RSA PRIVATE KEY";
    public static final String PUBLIC_KEY = "RSA PUBLIC KEY";
    /**
     * shouldExpireSession only acts when the attribute stored under this key is an Instant.
     */
    public static final String SESSION_NOT_ON_OR_AFTER_ATTRIBUTE = "org.cyvino.sso.session.not.after";

    /**
     * getRequestURI excludes the query string, so "/ctx/plugins/servlet/easysso/dosaml?x=1" still
     * matches, but a trailing slash or any other path does not.
     */
    public static boolean isSAMLButtonRequest(HttpServletRequest httpServletRequest) {
        return httpServletRequest.getRequestURI().equals(httpServletRequest.getContextPath() + SAML_BUTTON_URL);
    }

    public static String getXmlIndentAmount() {
        return XML_INDENT_AMOUNT;
    }

    /**
     * The first attempt MIME-decodes the Base64 as UTF-8 text and parses it. If parsing fails, the
     * input is treated as Base64 of raw DEFLATE data and parsed again. A null or empty input
     * throws SAMLProcessorException before any decoding.
     */
    public static Element readElementFromBase64(String responseString) throws SAXException, IOException, SAMLProcessorException, ParserConfigurationException {

        if (responseString == null || responseString.isEmpty()) {
            throw new SAMLProcessorException("SAMLResponse is null or empty");
        }

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

        // Do not want to process external entities
        documentBuilderFactory.setNamespaceAware(true);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // With any DOCTYPE rejected, no entities can be declared, so documents that carry a DTD
        // fail to parse.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();

        //processing the assertion
        String decoded = decodeBase64(responseString);
        // The decoded text is turned back into UTF-8 bytes, because the builder parses a byte
        // stream.
        InputStream inputStream = new ByteArrayInputStream(decoded.getBytes(Charset.forName("UTF-8")));
        Document document;
        try {
            document = docBuilder.parse(inputStream);
        } catch (SAXException | IOException e) {
            // decodeBase64Deflater returns its input unchanged when inflating fails, so this
            // second parse then sees raw Base64 text, and its SAXException propagates to the
            // caller.
            decoded = decodeBase64Deflater(responseString);
            inputStream = new ByteArrayInputStream(decoded.getBytes(Charset.forName("UTF-8")));
            document = docBuilder.parse(inputStream);
        }

        return document.getDocumentElement();
    }

    /**
     * Writes the byte as two letters at chars[2i] and chars[2i+1], high nibble first; 0x3C gives
     * 'd','m'. The & 0xf masks undo sign extension, so byte -1 gives 'p','p'.
     */
    private static void encodeByte(byte aByte, char[] charMapping, char[] chars, int i) {
        int left = (aByte >> 4) & 0xf;
        int right = aByte & 0xf;
        chars[i * 2] = charMapping[left];
        chars[i * 2 + 1] = charMapping[right];
    }

    /**
     * Builds a 72-letter ID: 20 random bytes fill chars 0-39, then the thread id fills chars 40-55
     * and the current millis fill chars 56-71. Each comes as 8 bytes, most significant first.
     * Because only the letters 'a'-'p' occur, the ID always starts with a letter.
     */
    public static String createID() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        char[] chars = new char[72];
        long threadId = Thread.currentThread().getId();
        long millis = System.currentTimeMillis();

        for (int i = 0; i < bytes.length; i++) {
            encodeByte(bytes[i], CHAR_MAPPING, chars, i);
        }

        // Byte slots 20-27 hold the thread id, shifted down 56, 48, and so on to 0 bits, so each
        // slot takes one byte of the long.
        encodeByte((byte) (threadId >>> 56), CHAR_MAPPING, chars, 20);
        encodeByte((byte) (threadId >>> 48), CHAR_MAPPING, chars, 21);
        encodeByte((byte) (threadId >>> 40), CHAR_MAPPING, chars, 22);
        encodeByte((byte) (threadId >>> 32), CHAR_MAPPING, chars, 23);
        encodeByte((byte) (threadId >>> 24), CHAR_MAPPING, chars, 24);
        encodeByte((byte) (threadId >>> 16), CHAR_MAPPING, chars, 25);
        encodeByte((byte) (threadId >>> 8), CHAR_MAPPING, chars, 26);
        encodeByte((byte) threadId, CHAR_MAPPING, chars, 27);
        // Slots 28-35 hold System.currentTimeMillis in the same big-endian order, ending exactly
        // at chars[71].
        encodeByte((byte) (millis >>> 56), CHAR_MAPPING, chars, 28);
        encodeByte((byte) (millis >>> 48), CHAR_MAPPING, chars, 29);
        encodeByte((byte) (millis >>> 40), CHAR_MAPPING, chars, 30);
        encodeByte((byte) (millis >>> 32), CHAR_MAPPING, chars, 31);
        encodeByte((byte) (millis >>> 24), CHAR_MAPPING, chars, 32);
        encodeByte((byte) (millis >>> 16), CHAR_MAPPING, chars, 33);
        encodeByte((byte) (millis >>> 8), CHAR_MAPPING, chars, 34);
        encodeByte((byte) millis, CHAR_MAPPING, chars, 35);
        return String.valueOf(chars);
    }

    /**
     * Encode the string
     *
     * @param data the string to encode
     */
    public static String encodeBase64WithMarker(String data) {
        if (data == null) {
            return null;
        }
        // The prefix lets decodeBase64WithMarker tell encoded values from plain ones; "a" becomes
        // "base64:YQ==".
        return BASE64_MARKER + encodeBase64(data);
    }

    /**
     * The MIME encoder inserts CRLF after every 76 output characters, so long values span lines;
     * decodeBase64 uses the MIME decoder, which accepts them.
     */
    public static String encodeBase64(String data) {
        if (data == null) {
            return null;
        }
        return Base64.getMimeEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Raw DEFLATE at level 8 (nowrap, so no zlib header or checksum), then basic Base64 with no
     * line breaks; decodeBase64Deflater reverses it.
     */
    public static String encodeBase64Deflater(String message) {
        try {
            // Compress the bytes
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(8, true);
            DeflaterOutputStream deflaterStream = new DeflaterOutputStream(bytesOut, deflater);
            deflaterStream.write(message.getBytes(StandardCharsets.UTF_8));
            // finish flushes the remaining compressed bytes into bytesOut before toByteArray reads
            // them; end then frees the native deflater memory.
            deflaterStream.finish();
            deflater.end();

            return Base64.getEncoder().encodeToString(bytesOut.toByteArray());
        } catch (IOException e) {
            log.error("Could not deflate message. Using default Base64 encoding");
            return Base64.getEncoder().encodeToString(message.getBytes());
        }
    }

    /**
     * Base64-decodes, raw-inflates and reads the result as UTF-8. Any exception during inflating
     * or reading returns the input unchanged. The basic decoder runs outside the try, so it
     * rejects line breaks or invalid Base64 by throwing IllegalArgumentException to the caller.
     */
    public static String decodeBase64Deflater(String message) {
        byte[] decodedBytes = Base64.getDecoder().decode(message);
        if (decodedBytes != null) {
            try {
                ByteArrayInputStream bytesIn = new ByteArrayInputStream(decodedBytes);
                Inflater inflaterEngine = new Inflater(true);
                InflaterInputStream inflater = new InflaterInputStream(bytesIn, inflaterEngine);

                StringBuilder stringBuilder = new StringBuilder();
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inflater, StandardCharsets.UTF_8))) {
                    // Read in blocks, so that line breaks stay in the message
                    char[] buffer = new char[4096];
                    int read;
                    while ((read = bufferedReader.read(buffer)) != -1) {
                        stringBuilder.append(buffer, 0, read);
                    }
                } finally {
                    // Runs even when reading fails, so the native inflater memory is released on
                    // every path through the try.
                    inflaterEngine.end();
                }
                return stringBuilder.toString();
            } catch (Exception e) {
                log.error("Unable to Base64 decode and inflate SAML message", e);
                // In case input is a SAML message that is not inflated nor Base64 encoded
                return message;
            }
        } else {
            log.error("Unable to Base64 decode incoming message");
            return message;
        }
    }

    /**
     * Decode the string
     *
     * @param data the string to decode
     */
    public static String decodeBase64WithMarker(String data) {
        if (data == null) {
            return null;
        }
        // Only prefixed values are decoded: "base64:YQ==" gives "a", while "plain" is returned as
        // is.
        if (data.startsWith(BASE64_MARKER)) {
            data = data.substring(BASE64_MARKER.length());
            return decodeBase64(data);
        }
        log.debug("base64 marker not found");
        return data;
    }

    public static String decodeBase64(@Nonnull String data) {
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks, and
        // the bytes are read as UTF-8.
        return new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
    }

    /**
     * Returns a dictionary of query name/value pairs
     *
     * @param url the url containing the query string
     * @return the query pairs in url
     */
    public static Map<String, List<String>> getQueryParams(String url) {
        try {
            Map<String, List<String>> params = new HashMap<String, List<String>>();
            // urlParts[1] is the text between the first and second '?', and a '#' fragment is
            // kept. For "x?a=1&a=2&b" the result is {a=[1,2], b=[""]}: repeated keys collect
            // values in order, and a pair without '=' gets "". Input without a query, or ending in
            // '?', gives an empty map.
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String query = urlParts[1];
                for (String param : query.split("&")) {
                    String[] pair = param.split("=", 2);
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    String value = "";
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }

                    List<String> values = params.computeIfAbsent(key, new Function<String, List<String>>() {
                        @Override
                        public List<String> apply(String s) { // lazy (only called if the key is not in the 'params' map yet)
                            return new ArrayList<>();
                        }
                    });
                    values.add(value);
                }
            }
            return params;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported, so this exception cannot occur and is rethrown as an
            // AssertionError.
            throw new AssertionError(ex);
        }
    }

    /**
     * Utf-8 encode the parameter, according to URLEncoder#encode
     *
     * @param string the query parameter to encode
     */
    public static String utf8UrlEncode(String string) {
        // Null, empty or whitespace-only input gives ""; otherwise URLEncoder rules apply, so a
        // space becomes '+'.
        if (StringUtils.isBlank(string)) {
            return "";
        }

        try {
            return URLEncoder.encode(string, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            log.error(String.format("Unsupported encoding to UTF_8 of string: %s", string));
            return "";
        }
    }

    /**
     * prepareMessage runs before anything touches the response. Null or empty content returns
     * IGNORE and leaves the response untouched. Otherwise the content is written as UTF-8 HTML and
     * the method returns REDIRECT.
     */
    public static SAMLFilterResult send(SAMLAction samlAction) throws SAMLProcessorException {
        HttpServletResponse httpServletResponse = samlAction.getHttpServletResponse();
        String samlContent = samlAction.prepareMessage();

        if (Strings.isNullOrEmpty(samlContent)) {
            log.error(String.format("There is not samlContent to send for SAML action with type: %s", samlAction.getSAMLType().name()));
            return SAMLFilterResult.IGNORE;
        }

        if (log.isDebugEnabled()) {
            log.debug(String.format("The request content will be sent to IDP: %s", samlAction.getActionContent()));
        }
        try {
            httpServletResponse.setContentType("text/html;charset=utf-8");
            PrintWriter out = httpServletResponse.getWriter();
            out.write(samlContent);
            // Closing the writer commits the response, so nothing more can be written to it after
            // send returns.
            out.close();
        } catch (IOException e) {
            throw new SAMLProcessorException(e);
        }
        return SAMLFilterResult.REDIRECT;
    }

    /**
     * OpenSAML marshalls the object to a DOM element, then the DOM Load/Save serializer writes it
     * without an XML declaration, so the string starts at the root element.
     */
    public static String marshall(XMLObject xmlObject) throws SAMLProcessorException {
        try {
            Element authDOM = XMLObjectSupport.marshall(xmlObject);
            Document document = authDOM.getOwnerDocument();
            DOMImplementationLS domImplLS = (DOMImplementationLS) document.getImplementation();
            LSSerializer serializer = domImplLS.createLSSerializer();
            serializer.getDomConfig().setParameter("xml-declaration", false);
            return serializer.writeToString(authDOM);
        } catch (MarshallingException e) {
            throw new SAMLProcessorException(e);
        }
    }

    public static String getSAMLSessionIndex(HttpSession session) {
        if (session == null) {
            return null;
        }
        // Gives a value only when the "cyvino_saml" attribute is a String; a missing session, a
        // missing attribute or another type all yield null.
        Object userIdpSessionId = session.getAttribute("cyvino_saml");

        String sessionIndex = null;
        if (userIdpSessionId instanceof String) {
            sessionIndex = (String) userIdpSessionId;
        }
        return sessionIndex;
    }

    /**
     * @param sa The string to convert
     * @return Returns a string array from the input.  Will _always_ return an array, even if empty.
     */
    public static String[] parseStringArray(String sa) {
        // JSON is tried first: "[\"a\",\"b\"]" gives [a, b]. Input that is not a JSON array, such
        // as "a, b", falls through to the comma-split fallback.
        try {
            String[] parsedStrings = GSON.fromJson(sa, String[].class);
            if (parsedStrings != null) {
                return parsedStrings;
            }
            return EMPTY;
        } catch (Exception e) {
            log.debug("Failed to parse string as json string array", e);
        }
        // The fallback drops all brackets and quotes, splits on commas and trims each part, so
        // "[a, b" gives ["a","b"]; text with no commas gives a one-element array.
        String[] split = sa.replaceAll("[\\[\\]\"]", "").trim().split(",");
        for (int i = 0; i < split.length; i++) {
            split[i] = split[i].trim();
        }
        return split;
    }

    /**
     * The BEGIN and END checks are independent, so text that has only one of them gains the other.
     * ("CERTIFICATE", "MIIB") becomes "-----BEGIN CERTIFICATE-----", "MIIB" and "-----END
     * CERTIFICATE-----", joined by the platform line separator.
     */
    public static String addPEMHeaders(String headerName, String key) {
        final String dashes = "-----";
        final String begin = "BEGIN";
        final String end = "END";

        if (!key.contains("-" + begin)) {
            key = dashes + begin + " " + headerName + dashes + System.lineSeparator() + key;
        }
        if (!key.contains("-" + end)) {
            key += System.lineSeparator() + dashes + end + " " + headerName + dashes;
        }

        return key;
    }

    public static String removePEMHeaders(String key) {
        if (key == null || key.isEmpty()) {
            return key;
        }
        // Each match runs from 1-5 dashes through a greedy ".*" to 1-5 dashes, plus the whitespace
        // around it. Since '.' stops at line breaks, each header line goes along with its adjacent
        // newlines, so "-----BEGIN X-----\nAAA\n-----END X-----" gives "AAA".
        return key.replaceAll("\\s*-{1,5}.*-{1,5}\\s*", "");
    }

    public static <T> T convertToObject(String jsonString, Class<T> clazz) {
        // Gson returns null for a null input string.
        return GSON.fromJson(jsonString, clazz);
    }

    /**
     * Checks the SESSION_NOT_ON_OR_AFTER_ATTRIBUTE stored as an HttpSession attribute.
     *
     * @param session - session state
     * @return Should expire session or not
     */
    public static boolean shouldExpireSession(HttpSession session) {
        if (session == null) {
            return false;
        }

        Object attribute;
        try {
            // getAttribute throws IllegalStateException on an invalidated session, which counts
            // here as nothing to expire.
            attribute = session.getAttribute(SESSION_NOT_ON_OR_AFTER_ATTRIBUTE);
        } catch (IllegalStateException e) {
            log.debug("Session already invalidated - no need to expire");
            return false;
        }

        if (!(attribute instanceof Instant)) {
            return false;
        }

        Instant notOnOrAfterDate = (Instant) attribute;
        // Expiry requires the stored instant to be strictly before now; an instant equal to now
        // does not expire the session.
        if (notOnOrAfterDate.isBefore(Instant.now())) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Request with notOnOrAfter value: %s later than current time - Session should be invalidated", notOnOrAfterDate));
            }
            return true;
        }
        return false;
    }

    @Nonnull
    public static String extractRelayFromRelayParameter(HttpServletRequest httpServletRequest) {
        // getParameter already returns a decoded value, so this decodes a second time: "%252Fpage"
        // arrives as "%2Fpage" and becomes "/page". A missing parameter gives "/".
        String samlRelayParameter = httpServletRequest.getParameter("samlRelay");
        if (samlRelayParameter == null) {
            return "/";
        }
        try {
            return java.net.URLDecoder.decode(samlRelayParameter, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            log.warn("Could not decode samlRelay parameter (" + samlRelayParameter + ") from URL. " + httpServletRequest.getRequestURL());
            return "/";
        }
    }
}
