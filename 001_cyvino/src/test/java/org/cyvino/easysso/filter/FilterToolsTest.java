/*
 * Exercises FilterTools' URL matching through one shared instance: compareUrlExpression with '*'
 * wildcards, shouldExcludeUrlPattern on a request (context path stripped, dot segments resolved
 * first) and on a plain string, wildcmp with '?' and '*', and the static isOAuthHeaderPresent.
 * Each request is a Mockito mock built by one helper.
 */
package org.cyvino.easysso.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The URL-exclusion rules that decide which requests skip SSO.
 */
class FilterToolsTest {
    private final FilterTools tools = new FilterTools();

    private static HttpServletRequest request(String contextPath, String uri, String authorization) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getContextPath()).thenReturn(contextPath);
        when(req.getRequestURI()).thenReturn(uri);
        when(req.getRequestURL()).thenReturn(new StringBuffer("http://localhost" + uri));
        when(req.getHeader("Authorization")).thenReturn(authorization);
        return req;
    }

    @Nested
    class CompareUrlExpression {
        @Test
        void withoutAsteriskOnlyEqualityMatches() {
            assertTrue(tools.compareUrlExpression("/login.action", "/login.action"));
            // One extra trailing character fails, so without an asterisk a prefix is not enough.
            assertFalse(tools.compareUrlExpression("/login.action", "/login.actionx"));
        }

        @Test
        void trailingAsteriskMatchesAnyRestIncludingNothing() {
            assertTrue(tools.compareUrlExpression("/rest/*", "/rest/api/content"));
            // The trailing asterisk may match an empty rest: "/app" itself matches "/app*".
            assertTrue(tools.compareUrlExpression("/app*", "/app"));
            // Matching is anchored at the start, so "/rest/" in the middle of the URL does not
            // count.
            assertFalse(tools.compareUrlExpression("/rest/*", "/display/rest/x"));
        }

        @Test
        void innerAsteriskNeedsTheLiteralRunsInOrder() {
            // "/a" matches the prefix, '*' takes "x", the literal "b" is found next, and the final
            // '*' takes "yz".
            assertTrue(tools.compareUrlExpression("/a*b*", "/axbyz"));
            assertTrue(tools.compareUrlExpression("/plugins/*/saml", "/plugins/servlet/easysso/saml"));
            // After the last literal "/saml" the URL still has "x" and no asterisk follows to
            // absorb it.
            assertFalse(tools.compareUrlExpression("/plugins/*/saml", "/plugins/servlet/easysso/samlx"));
            assertFalse(tools.compareUrlExpression("/a*b*", "/axyz"));
        }

        @Test
        void expressionUsedUpWhileUrlRemainsDoesNotMatch() {
            // "b" is found after "/ax", but "c" is left over with the expression used up.
            assertFalse(tools.compareUrlExpression("/a*b", "/axbc"));
        }

        @Test
        void consecutiveAsterisksCountAsOne() {
            // "**" behaves exactly like a single '*', both at the end and between literals.
            assertTrue(tools.compareUrlExpression("/rest/**", "/rest/api/content"));
            assertTrue(tools.compareUrlExpression("/a/**/b", "/a/x/b"));
        }
    }

    @Nested
    class ShouldExcludeUrlPattern {
        @Test
        void stripsTheContextPathBeforeMatching() {
            // The context path "/confluence" is removed first, so only "/rest/x" is compared and
            // patterns that include the context path fail.
            HttpServletRequest req = request("/confluence", "/confluence/rest/api/x", null);
            assertTrue(tools.shouldExcludeUrlPattern(req, "/rest/*"));
            assertFalse(tools.shouldExcludeUrlPattern(req, "/confluence/rest/*"));
        }

        @Test
        void pathOutsideTheContextIsNeverExcluded() {
            // A URI that does not begin with the context path is not excluded, even by the
            // catch-all "*".
            assertFalse(tools.shouldExcludeUrlPattern(request("/confluence", "/other/rest/x", null), new String[] {"*"}));
        }

        @Test
        void normalizesDotSegmentsBeforeMatching() {
            HttpServletRequest req = request("/confluence", "/confluence/display/../rest/x", null);
            assertTrue(tools.shouldExcludeUrlPattern(req, new String[] {"/display/*", "/rest/*"}));
            assertFalse(tools.shouldExcludeUrlPattern(req, new String[] {"/display/*"}));
        }

        @Test
        void noPatternsOrAnUnparsableUriExcludeNothing() {
            // A null pattern array excludes nothing; a space in the URI makes it unparsable, and
            // then even "*" excludes nothing.
            assertFalse(tools.shouldExcludeUrlPattern(request("", "/login.action", null), (String[]) null));
            assertFalse(tools.shouldExcludeUrlPattern(request("", "/a b", null), new String[] {"*"}));
        }

        @Test
        void stringFormMatchesTheUrlAsGiven() {
            assertTrue(tools.shouldExcludeUrlPattern("/confluence/rest/x", new String[] {"/x", "/confluence/rest/*"}));
            assertFalse(tools.shouldExcludeUrlPattern("/confluence/rest/x", new String[] {"/rest/*"}));
            assertFalse(tools.shouldExcludeUrlPattern((String) null, new String[] {"*"}));
        }
    }

    @Nested
    class Wildcmp {
        @Test
        void questionMarkMatchesExactlyOneCharacter() {
            // '?' stands for exactly one character, so "ac" leaves it nothing to match.
            assertTrue(tools.wildcmp("a?c", "abc"));
            assertFalse(tools.wildcmp("a?c", "ac"));
        }

        @Test
        void asteriskBacktracksToALaterMatch() {
            // In "abcbc" the first 'c' leaves "bc" over, so '*' must extend to the last 'c';
            // "abcb" ends in 'b' and fails.
            assertTrue(tools.wildcmp("a*c", "abcbc"));
            assertTrue(tools.wildcmp("*.example.com", "host.example.com"));
            assertFalse(tools.wildcmp("a*c", "abcb"));
        }

        @Test
        void onlyTrailingAsterisksMayRemainAfterTheString() {
            // Trailing asterisks may match nothing, but leftover characters on either side fail.
            assertTrue(tools.wildcmp("ab**", "ab"));
            assertFalse(tools.wildcmp("ab", "abc"));
            assertFalse(tools.wildcmp("abc", "ab"));
        }
    }

    @Test
    void oauthHeaderIsBearerOrOAuthInAnyCase() {
        // The scheme is compared case-insensitively ("OAUTH" counts); Basic credentials and a
        // missing header do not.
        assertTrue(FilterTools.isOAuthHeaderPresent(request("", "/", "Bearer abc")));
        assertTrue(FilterTools.isOAuthHeaderPresent(request("", "/", "OAUTH x")));
        assertFalse(FilterTools.isOAuthHeaderPresent(request("", "/", "Basic dXNlcg==")));
        assertFalse(FilterTools.isOAuthHeaderPresent(request("", "/", null)));
    }
}
