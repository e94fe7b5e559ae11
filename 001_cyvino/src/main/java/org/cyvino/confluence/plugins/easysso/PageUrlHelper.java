/*
 * Classifies Confluence page URLs by the first path segment that is one of display, pages,
 * plugins, spaces or x. It then pulls either a numeric page id or a space key and title out of the
 * same URL. Callers use getUrlType first, then pass the URL and the returned type to
 * getPageIdFromUrl or getSpaceKeyTitlePair. Each of those rechecks the type and reparses the path
 * itself, so no state is shared between calls.
 */
package org.cyvino.confluence.plugins.easysso;

import com.atlassian.confluence.pages.TinyUrl;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageUrlHelper {

    public enum URL_TYPE {DISPLAY, PAGES, PLUGIN, SHORT_URL, SPACES, UNKNOWN}

    public static URL_TYPE getUrlType(String url) {
        // The lazy prefix makes the first keyword segment win. For the path
        // /wiki/spaces/DEV/pages/123/Home, group 2 is spaces, so the type is SPACES, not PAGES.
        Pattern pattern = Pattern.compile("^(.*?)/(display|pages|plugins|spaces|x)/(.*)$");
        String path = getPath(url);
        Matcher matcher = pattern.matcher(path);
        boolean foundMatch = matcher.find();
        if (!foundMatch) {
            return URL_TYPE.UNKNOWN;
        }
        String splitter = matcher.group(2);
        URL_TYPE urlType = getUrlTypeFromSplitter(splitter);
        return urlType;
    }

    public static long getPageIdFromUrl(String url, URL_TYPE urlType) {
        // DISPLAY, PLUGIN and UNKNOWN URLs give -1 straight away. SPACES passes this check because
        // a spaces path can still contain a /pages/<id>/ segment.
        if (urlType != URL_TYPE.PAGES && urlType != URL_TYPE.SHORT_URL && urlType != URL_TYPE.SPACES) {
            return -1;
        }
        // Only pages or x count here, so a SPACES path with no pages segment, such as
        // /spaces/DEV/overview, gives -1.
        Pattern pattern = Pattern.compile("^(.*?)/(pages|x)/(.*)$");
        String path = getPath(url);
        Matcher matcher = pattern.matcher(path);
        boolean foundMatch = matcher.find();
        if (!foundMatch) {
            return -1;
        }
        if (urlType == URL_TYPE.SHORT_URL) {
            String postSplit = matcher.group(3);
            // Everything after /x/ goes to TinyUrl, which turns the short identifier back into a
            // page id.
            TinyUrl tinyUrl = new TinyUrl(postSplit);
            return tinyUrl.getPageId();
        }
        // For PAGES and SPACES, the whole URL string is passed on, not just the path.
        long pageId = getPagesPageId(url);
        return pageId;
    }

    public static ConfluencePageSpaceTitlePOJO getSpaceKeyTitlePair(String url, URL_TYPE urlType) throws UnsupportedEncodingException {
        if (urlType != URL_TYPE.DISPLAY && urlType != URL_TYPE.SPACES) {
            throw new RuntimeException("Unable to get page space and title from url");
        }
        Pattern pattern = Pattern.compile("^(.*?)/(display|spaces)/(.*)$");
        String path = getPath(url);
        Matcher matcher = pattern.matcher(path);
        boolean foundMatch = matcher.find();
        if (!foundMatch) {
            throw new RuntimeException("Unknown page type, url does not contain display or spaces");
        }
        String postSplit = matcher.group(3);
        String[] spaceAndTitleParts = postSplit.split("/");
        // Both a key and a title are required. /display/DEV/My+Page splits into DEV and My+Page.
        // For /spaces/DEV/pages/123/My+Page, the first part is the key, the last part is the
        // title, and the middle parts are ignored.
        if (spaceAndTitleParts.length < 2) {
            throw new RuntimeException("Unable to get page space and title from path: " + path);
        }

        String spaceKey = spaceAndTitleParts[0];
        String pageTitle = spaceAndTitleParts[spaceAndTitleParts.length - 1];
        return new ConfluencePageSpaceTitlePOJO(spaceKey, pageTitle);
    }

    private static URL_TYPE getUrlTypeFromSplitter(String splitter) {
        switch (splitter) {
            case "display":
                return URL_TYPE.DISPLAY;
            case "pages":
                return URL_TYPE.PAGES;
            case "spaces":
                return URL_TYPE.SPACES;
            case "x":
                return URL_TYPE.SHORT_URL;
            case "plugins":
                return URL_TYPE.PLUGIN;
            default:
                throw new RuntimeException("Unknown url type from splitter");
        }
    }

    private static String getPath(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getPath();
        } catch (MalformedURLException e) {
            System.err.println("Invalid URL format: " + e.getMessage());
            // On a malformed URL, the message goes to standard error and an empty path is
            // returned, which no URL type matches.
            return "";
        }
    }

    public static long getPagesPageId(String url) {
        Pattern pagesPattern = Pattern.compile("^(.*?)/(pages)/(.*)$");
        Matcher pagesMatcher = pagesPattern.matcher(url);
        boolean pagesFoundMatch = pagesMatcher.find();
        if (!pagesFoundMatch) {
            throw new RuntimeException("Unable ot find pages in url, the pageID is not included in the url");
        }
        // Takes the first run of digits followed directly by a slash in the text after /pages/.
        // For 123/My+Page, group 2 is 123. A tail such as viewpage.action?pageId=123 has no such
        // run and gives -1. A digit run too long for a long makes parseLong throw.
        Pattern pattern = Pattern.compile("^(.*?)(\\d+)/(.*)$");
        Matcher matcher = pattern.matcher(pagesMatcher.group(3));
        boolean digitMatchFound = matcher.find();
        if (!digitMatchFound) {
            return -1;
        }
        long pageId = Long.parseLong(matcher.group(2));
        return pageId;
    }

    public static class ConfluencePageSpaceTitlePOJO {
        public final String spaceKey;
        public final String title;

        public ConfluencePageSpaceTitlePOJO(String spaceKey, String title) throws UnsupportedEncodingException {
            this.spaceKey = spaceKey;
            // Only the title is URL-decoded, so + and %20 both become spaces, while the space key
            // is kept exactly as it appears in the path. A malformed percent escape makes decode
            // throw IllegalArgumentException.
            this.title = URLDecoder.decode(title, StandardCharsets.UTF_8.name());
        }
    }
}
