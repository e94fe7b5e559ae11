/*
 * Decides whether a request path should be excluded by matching it against wildcard URL
 * expressions, and detects bearer or OAuth Authorization headers. The request-based overload
 * normalizes the request URI, strips the context path, and then hands the rest to
 * compareUrlExpression once per pattern. The string overload skips the URI handling and matches
 * the given text directly. wildcmp is a separate glob matcher that also accepts '?' for a single
 * character.
 */
package org.cyvino.easysso.filter;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class FilterTools {
    private final Logger log = Logger.getLogger(FilterTools.class);

    public enum Action {
        DO, DO_LOGGED_OUT, SKIP
    };

    /**
     * The class name is joined to "attribute" with no separator, so the value is
     * "org.cyvino.easysso.filter.FilterToolsattribute".
     */
    public static final String ATTRIBUTE = FilterTools.class.getName() + "attribute";

    /**
     * Parses the path in the given request and compares it with the given URL expression.
     *
     * @see #compareUrlExpression(String, String)
     * @param excludedUrlExp
     */
    public boolean shouldExcludeUrlPattern(final HttpServletRequest httpServletRequest, String excludedUrlExp) {
        // Wraps the single expression in a one-element array so both overloads share one matching
        // path. The expression must not be null, because compareUrlExpression calls contains on
        // it.
        return shouldExcludeUrlPattern(httpServletRequest, new String[] {excludedUrlExp});
    }

    /**
     * Parses the path in the given request and compares it with the given set of URL expressions.
     *
     * @see #compareUrlExpression(String, String)
     * @param hreq
     * @param excludedPatterns
     */
    public boolean shouldExcludeUrlPattern(final HttpServletRequest hreq, String[] excludedPatterns) {
        // The full URL plus any query string is built only when debug logging is on; otherwise it
        // stays empty, so the text is never built for nothing.
        String pathToLog;
        if (log.isDebugEnabled()) {
            if (hreq.getQueryString() == null) {
                pathToLog = hreq.getRequestURL().toString();
            } else {
                pathToLog = hreq.getRequestURL().append('?').append(hreq.getQueryString()).toString();
            }
        } else {
            pathToLog = "";
        }

        String url = null;
        try {
            final String contextPath = hreq.getContextPath();
            // normalize resolves "." and ".." segments before matching, so "/ctx/a/../b" is
            // compared as "/ctx/b". getPath returns the decoded path.
            url = new URI(hreq.getRequestURI()).normalize().getPath();
            if (contextPath != null && url != null) {
                // A path outside this application's context path is never excluded, whatever the
                // patterns say.
                if (!url.startsWith(contextPath)) {
                    if (log.isDebugEnabled()) {
                        log.debug("EasySSO Auth: Will not exclude: " + pathToLog);
                    }
                    return false;
                }
                // Makes the path relative to the context, so context "/app" and URI "/app/rest/x"
                // give "/rest/x". An empty context path leaves the path unchanged.
                url = url.substring(contextPath.length());
            }
        } catch (URISyntaxException e) {
            // An unparsable URI leaves url null, so no pattern is tried and the method returns
            // false.
            if (log.isInfoEnabled()) {
                log.info("EasySSO Auth: Cannot determine if URL matches pattern. URI syntax invalid for: " + hreq.getRequestURI(), e);

            }
        }

        // Patterns are tried in array order and the first match returns true. A null array means
        // nothing is excluded.
        if (url != null && excludedPatterns != null) {
            for (String excludedPattern : excludedPatterns) {
                if (compareUrlExpression(excludedPattern, url)) {
                    if (log.isDebugEnabled()) {
                        log.debug("EasySSO Auth: Will exclude: " + pathToLog);
                    }
                    return true;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("EasySSO Auth: Will not exclude: " + pathToLog);
        }
        return false;
    }


    /**
     * Compares the specified URL with a list of expressions. Returns true if the URL matches one of the given expressions.
     *
     * @see #compareUrlExpression(String, String)
     *
     * @param url
     * @param excludedPatterns
     */
    public boolean shouldExcludeUrlPattern(final String url, String[] excludedPatterns) {

        // The url is matched as given, so it must already use the same base as the patterns, with
        // no context path removed.
        if (url != null && excludedPatterns != null) {
            for (String excludedPattern : excludedPatterns) {
                if (compareUrlExpression(excludedPattern, url)) {
                    if (log.isDebugEnabled()) {
                        log.debug("EasySSO Auth: Will exclude: " + url);
                    }
                    return true;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("EasySSO Auth: Will not exclude: " + url);
        }
        return false;
    }


    /**
     * Tests if request includes an OAuth header (for OAuth 2.0).
     *
     * @param httpServletRequest
     * @return true when OAuth is used
     */
    public static boolean isOAuthHeaderPresent(final HttpServletRequest httpServletRequest) {
        // The prefix test is case-insensitive, so "Bearer abc" and "OAuth x" return true. "Basic
        // ..." returns false, and so does a missing header.
        String authHeader = httpServletRequest.getHeader("Authorization");
        if (authHeader != null) {
            authHeader = authHeader.toLowerCase();
            return authHeader.startsWith("bearer") || authHeader.startsWith("oauth");
        }
        return false;
    }

    /**
     * Compares a URL Expression with a URL. Returns true if the URL matches the expression.
     *
     * An asterisk (*) in the expression matches any sequence of characters.
     * If no asterisks are present it just checks for equality.
     *
     * @param exp
     * @param url
     *
     * @see #wildcmp(String, String)
     */
    public boolean compareUrlExpression(String exp, String url) {

        if (exp.contains("*")) {
            int x = 0;
            int y = 0;
            while (x < url.length()) {

                // The expression is used up while url characters remain, so the url is longer than
                // the pattern allows.
                if (y >= exp.length()) return false;
                char c1 = url.charAt(x);
                char c2 = exp.charAt(y);

                if (c2 == '*') {

                    // Consecutive asterisks count as one.
                    while (y < exp.length() && exp.charAt(y) == '*') y++;
                    // A '*' at the end of the expression matches whatever is left of the url,
                    // including nothing.
                    if (y >= exp.length()) return true;

                    String partRemaining = exp.substring(y);
                    if (partRemaining.contains("*")) {

                        int asPos = partRemaining.indexOf("*");
                        int exPos = y + asPos;

                        // Narrows the search text to the literal run between this '*' and the next
                        // one.
                        if (y < exPos)
                            partRemaining = exp.substring(y, exPos);
                        int ux = url.substring(x).indexOf(partRemaining);
                        if (ux >= 0) {
                            // x jumps to the first occurrence of that run, and y still points at
                            // the run's first character, so the continue re-checks it character by
                            // character. There is no backtracking to later occurrences. For
                            // "/a*b*" against "/axbyz", x jumps to 'b', 'b' matches, and the final
                            // '*' returns true.
                            x+=ux;
                            continue;
                        } else {
                            return false;
                        }
                    } else {
                        return url.substring(x).endsWith(partRemaining);
                    }
                } else if (c1 != c2) {
                    return false;
                }
                x++;
                y++;
            }
            // The url is used up, so anything left in the expression must be asterisks only;
            // "/app*" therefore matches "/app".
            if (y < exp.length() && !exp.substring(y).matches("[\\*]+")) {
                return false;
            }
            return true;
        } else {
            //no asterisk, just check equality
            return url.equals(exp);
        }
    }

    /**
     * Wildcard comparison where '*' matches any sequence and '?' matches any single character.
     *
     * @param exp
     * @param str
     * @return true when wildcard search succeeded, otherwise false
     */
    public boolean wildcmp(String exp, String str) {
        // Works in two phases: first a literal match (with '?') up to the first '*', then a
        // backtracking loop that handles each '*'.
        int slen = str.length();
        int elen = exp.length();
        int expIdx = 0;
        int strIdx = 0;

        // These hold the expression position just after the last '*' and the url position to retry
        // from. The second loop is entered only at a '*', so they are set before any mismatch uses
        // them.
        int epos_save = 0;
        int spos_save = 0;

        //compare "glob portion of path" == beginning of path until first occurrence of "*"
        for (; (strIdx < slen) && !((expIdx != elen) && (exp.charAt(expIdx) == '*')); strIdx++, expIdx++) {
            if (expIdx == elen) {
                //path greater than pattern
                return false;
            } else if (exp.charAt(expIdx) != str.charAt(strIdx) && exp.charAt(expIdx) != '?') {
                //mismatch before the first "*"
                return false;
            }
        }


        while (strIdx < slen) {
            // loop until str is empty

            if ((expIdx < elen) && (exp.charAt(expIdx) == '*')) {
                // a trailing '*' matches the rest of str
                if (++expIdx == elen) {
                    return true;
                }

                // save current location of str and exp
                epos_save = expIdx;
                // The '*' first tries to match zero characters; each later mismatch retries one
                // character further along. For "a*c" against "abc", 'c' fails against 'b', is
                // retried at index 2, matches, and the result is true.
                spos_save = strIdx + 1;
            } else if ((expIdx < elen) && ((exp.charAt(expIdx) == str.charAt(strIdx)) || (exp.charAt(expIdx) == '?'))) {
                // match increment both
                expIdx++;
                strIdx++;

            } else {
                // mismatch

                // jump back to prev position in exp
                expIdx = epos_save;
                // restore str to location
                // originally after last saved string
                // position (+1)
                strIdx = spos_save;
                // increment to check to next character
                // in str, if mismatch this code will be reran
                spos_save++;
            }
        }
        //consumes trailing asterisks in pattern
        for (; (expIdx < elen) && (exp.charAt(expIdx) == '*'); expIdx++) {}
        // After the string is used up, only trailing asterisks may remain, so "ab*" matches "ab"
        // but "abc" does not.
        return (expIdx == elen);
    }


}
