/*
 * Exercises IPFilterTools' three parsers (line ranges, comma-separated ranges, regexes) and
 * isRequestToIgnore. Each test builds an IPFilterData from parsed lists and checks which client
 * addresses are ignored. The helpers mock a request with a remote address and an optional
 * X-Forwarded-For header; ignored passes no header, and ranges sets only the two range lists, so
 * the regex lists stay unset.
 */
package org.cyvino.easysso.filter.ipfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Parsing of the IP filter lists and the decision which client addresses are ignored.
 */
class IPFilterToolsTest {

    private static HttpServletRequest request(String remoteAddr, String forwardedFor) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getRemoteAddr()).thenReturn(remoteAddr);
        when(req.getHeader("X-Forwarded-For")).thenReturn(forwardedFor);
        return req;
    }

    private static boolean ignored(String address, IPFilterData data) {
        return IPFilterTools.isRequestToIgnore(request(address, null), data);
    }

    private static IPFilterData ranges(String white, String black) throws IPFilterParserException {
        IPFilterData data = new IPFilterData();
        data.setRangeParsedWhiteList(IPFilterTools.parseRangeList(white));
        data.setRangeParsedBlackList(IPFilterTools.parseRangeList(black));
        return data;
    }

    @Nested
    class Parsing {
        @Test
        void rangeListSkipsCommentsAndBlankLines() throws Exception {
            // A line beginning with '#' is a comment, so this list parses to nothing.
            assertEquals(List.of(), IPFilterTools.parseRangeList("#192.168.1.10-192.168.1.50"));
            // CRLF and blank lines are skipped, " # office" counts as a comment despite its
            // leading space, and the spaces around '-' are dropped.
            assertEquals(List.of("10.0.0.1", "10.0.0.1-10.0.0.9", "10.1.0.0/16"),
                    IPFilterTools.parseRangeList("10.0.0.1\r\n\n # office\n10.0.0.1 - 10.0.0.9\n10.1.0.0/16"));
        }

        @Test
        void commaSeparatedListSplitsOnCommas() throws Exception {
            // Entries are trimmed and the empty ones left by ",," are dropped.
            assertEquals(List.of("10.0.0.1", "10.1.0.0/16"),
                    IPFilterTools.parseCommaSeparatedRangeList(" 10.0.0.1, 10.1.0.0/16,,"));
        }

        /**
         * The cases are an octet above 255, only three octets, a range whose start lies above its
         * end, a prefix above 32, and an empty prefix.
         */
        @ParameterizedTest
        @ValueSource(strings = {"10.0.0.256", "10.0.0", "10.0.0.9-10.0.0.1", "10.0.0.0/33", "10.0.0.0/"})
        void malformedRangeIsRefusedByName(String entry) {
            IPFilterParserException e = assertThrows(IPFilterParserException.class,
                    () -> IPFilterTools.parseRangeList("10.0.0.1\n" + entry));
            // The error quotes the bad entry in single quotes, and the valid line before it does
            // not stop the failure.
            assertTrue(e.getMessage().contains("'" + entry + "'"), e.getMessage());
            assertThrows(IPFilterParserException.class, () -> IPFilterTools.parseCommaSeparatedRangeList("10.0.0.1," + entry));
        }

        @Test
        void malformedRegexIsRefusedByName() {
            // "#(" is a comment and is never compiled; only the third line's unbalanced
            // parenthesis fails and is named.
            IPFilterParserException e = assertThrows(IPFilterParserException.class,
                    () -> IPFilterTools.parseRegexList("10\\..*\n#(\n192.168.(1"));
            assertTrue(e.getMessage().contains("'192.168.(1'"), e.getMessage());
        }
    }

    @Nested
    class Matching {
        @Test
        void nothingIsIgnoredWithoutLists() {
            // An empty IPFilterData ignores every address.
            assertFalse(ignored("10.0.0.1", new IPFilterData()));
        }

        @Test
        void singleAddressOnWhiteListLetsOnlyItThrough() throws Exception {
            // Once a white list exists, every address not on it is ignored.
            IPFilterData data = ranges("10.0.0.5", "");
            assertFalse(ignored("10.0.0.5", data));
            assertTrue(ignored("10.0.0.6", data));
        }

        @Test
        void rangeBoundsAreInclusive() throws Exception {
            // Both ends of "a-b" are inclusive: .10 and .50 pass, .9 and .51 are ignored.
            IPFilterData data = ranges("192.168.1.10-192.168.1.50", "");
            assertFalse(ignored("192.168.1.10", data));
            assertFalse(ignored("192.168.1.50", data));
            assertTrue(ignored("192.168.1.9", data));
            assertTrue(ignored("192.168.1.51", data));
        }

        @Test
        void cidrBlockCoversItsPrefix() throws Exception {
            IPFilterData data = ranges("172.16.5.7/20", "");
            assertFalse(ignored("172.16.0.0", data));
            assertFalse(ignored("172.16.15.255", data));
            assertTrue(ignored("172.16.16.0", data));
        }

        @Test
        void regexMustMatchTheWholeAddress() throws Exception {
            IPFilterData data = new IPFilterData();
            data.setRegexParsedWhiteList(IPFilterTools.parseRegexList("10\\.0\\.0\\.1"));
            assertFalse(ignored("10.0.0.1", data));
            assertTrue(ignored("10.0.0.11", data));
        }

        @Test
        void blackListWinsOverWhiteListAndAloneIgnoresOnlyItsAddresses() throws Exception {
            IPFilterData data = ranges("10.0.0.0/8", "10.0.0.5");
            data.setRegexParsedBlackList(IPFilterTools.parseRegexList("10\\.9\\..*"));
            assertTrue(ignored("10.0.0.5", data));
            assertTrue(ignored("10.9.1.1", data));
            assertFalse(ignored("10.0.0.6", data));
            IPFilterData blackOnly = ranges("", "10.0.0.5");
            assertTrue(ignored("10.0.0.5", blackOnly));
            assertFalse(ignored("8.8.8.8", blackOnly));
        }

        @Test
        void nonIPv4AddressFallsInNoRange() throws Exception {
            assertTrue(ignored("0:0:0:0:0:0:0:1", ranges("0.0.0.0/0", "")));
        }

        @Test
        void firstForwardedForAddressIsTheClient() throws Exception {
            IPFilterData data = ranges("10.0.0.5", "");
            assertFalse(IPFilterTools.isRequestToIgnore(request("192.168.0.1", "10.0.0.5, 192.168.0.1"), data));
            assertTrue(IPFilterTools.isRequestToIgnore(request("10.0.0.5", "8.8.8.8"), data));
        }
    }
}
