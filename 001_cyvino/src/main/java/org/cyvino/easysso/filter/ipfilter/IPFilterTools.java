/*
 * Static helpers of the IP filter. The parsers turn the text that admins enter into the parsed
 * lists of IPFilterData (compiled Patterns for the regex lists, checked entries for the range
 * lists) and refuse the first bad entry with an IPFilterParserException naming it.
 * isRequestToIgnore decides from those parsed lists whether a request's client address is left
 * alone. Range entries are IPv4: a single address, a range "first-last" or a CIDR block
 * "address/bits".
 */
package org.cyvino.easysso.filter.ipfilter;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public final class IPFilterTools {
    private static final Logger log = Logger.getLogger(IPFilterTools.class);

    private IPFilterTools() {
    }

    /**
     * One regular expression a line; blank lines and lines starting with '#' are skipped. A
     * pattern must match the whole client address.
     */
    public static List<Pattern> parseRegexList(String text) throws IPFilterParserException {
        List<Pattern> patterns = new ArrayList<>();
        for (String entry : lines(text)) {
            try {
                patterns.add(Pattern.compile(entry));
            } catch (PatternSyntaxException e) {
                throw new IPFilterParserException("Invalid regular expression '" + entry + "': " + e.getDescription());
            }
        }
        return patterns;
    }

    /**
     * One range entry a line; blank lines and lines starting with '#' are skipped.
     */
    public static List<String> parseRangeList(String text) throws IPFilterParserException {
        return checkRanges(lines(text));
    }

    /**
     * Range entries separated by commas, as the SAML and custom authentication settings hold
     * them; empty entries are skipped.
     */
    public static List<String> parseCommaSeparatedRangeList(String text) throws IPFilterParserException {
        List<String> entries = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",")) {
                if (!part.isBlank()) {
                    entries.add(part.trim());
                }
            }
        }
        return checkRanges(entries);
    }

    /**
     * A request is ignored when its client address is on the black list (regex or range), or
     * when a white list is set (regex or range) and the address is on neither. With both white
     * lists empty every address is white-listed, so the black list alone decides.
     */
    public static boolean isRequestToIgnore(HttpServletRequest request, IPFilterData ipFilterData) {
        String address = getClientAddress(request);
        boolean noWhiteList = ipFilterData.getRegexParsedWhiteList().isEmpty()
                && ipFilterData.getRangeParsedWhiteList().isEmpty();
        boolean whiteListed = noWhiteList
                || matchesRegex(address, ipFilterData.getRegexParsedWhiteList())
                || matchesRange(address, ipFilterData.getRangeParsedWhiteList());
        boolean blackListed = matchesRegex(address, ipFilterData.getRegexParsedBlackList())
                || matchesRange(address, ipFilterData.getRangeParsedBlackList());
        if (log.isDebugEnabled()) {
            log.debug("IP filter for " + address + ": white-listed " + whiteListed + ", black-listed " + blackListed);
        }
        return !whiteListed || blackListed;
    }

    /**
     * The first address of an X-Forwarded-For header (the original client behind proxies), else
     * the connection's remote address. Callers that must not trust the header hide it with
     * UnforwardableRequestWrapper.
     */
    private static String getClientAddress(HttpServletRequest request) {
        String forwardedFor = request.getHeader("X-Forwarded-For");
        if (forwardedFor != null && !forwardedFor.isBlank()) {
            return forwardedFor.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }

    private static boolean matchesRegex(String address, List<Pattern> patterns) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(address).matches()) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesRange(String address, List<String> ranges) {
        long value = toLong(address);
        if (value < 0) {
            // not an IPv4 address, so no range entry can hold it
            return false;
        }
        for (String entry : ranges) {
            long[] range = toRange(entry);
            if (range != null && range[0] <= value && value <= range[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * The trimmed lines of a list, without blank lines and '#' comment lines.
     */
    private static List<String> lines(String text) {
        List<String> entries = new ArrayList<>();
        if (text != null) {
            for (String line : text.split("\\r?\\n")) {
                String entry = line.trim();
                if (!entry.isEmpty() && !entry.startsWith("#")) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /**
     * Returns the entries with their inner spaces removed ("a - b" becomes "a-b"), or throws on
     * the first one that is not a valid range entry.
     */
    private static List<String> checkRanges(List<String> entries) throws IPFilterParserException {
        List<String> ranges = new ArrayList<>();
        for (String entry : entries) {
            String range = entry.replaceAll("\\s", "");
            if (toRange(range) == null) {
                throw new IPFilterParserException("Invalid IP address or range '" + entry
                        + "': expected an IPv4 address, a range first-last or a CIDR block address/bits");
            }
            ranges.add(range);
        }
        return ranges;
    }

    /**
     * The first and last address of a range entry as numbers, or null if the entry is not valid
     * (also when the range ends before it starts).
     */
    private static long[] toRange(String entry) {
        int dash = entry.indexOf('-');
        if (dash >= 0) {
            long first = toLong(entry.substring(0, dash));
            long last = toLong(entry.substring(dash + 1));
            return first < 0 || last < first ? null : new long[] {first, last};
        }
        int slash = entry.indexOf('/');
        if (slash >= 0) {
            long base = toLong(entry.substring(0, slash));
            String bits = entry.substring(slash + 1);
            if (base < 0 || !bits.matches("\\d{1,2}") || Integer.parseInt(bits) > 32) {
                return null;
            }
            // the block holds 2^(32 - bits) addresses; the host bits of the base are cleared
            long size = 1L << (32 - Integer.parseInt(bits));
            long first = base & ~(size - 1);
            return new long[] {first, first + size - 1};
        }
        long single = toLong(entry);
        return single < 0 ? null : new long[] {single, single};
    }

    /**
     * A dotted IPv4 address as a number, or -1 if the text is not one.
     */
    private static long toLong(String address) {
        String[] parts = address.split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return -1;
            }
            value = (value << 8) | Integer.parseInt(part);
        }
        return value;
    }
}
