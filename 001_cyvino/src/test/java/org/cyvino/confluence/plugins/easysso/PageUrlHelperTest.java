package org.cyvino.confluence.plugins.easysso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A URL that is not absolute is of no known page type. */
class PageUrlHelperTest {

    @Test
    void relativeUrlIsOfUnknownType() {
        assertEquals(PageUrlHelper.URL_TYPE.UNKNOWN, PageUrlHelper.getUrlType("/display/DEV/Home"));
        assertEquals(PageUrlHelper.URL_TYPE.DISPLAY, PageUrlHelper.getUrlType("https://wiki.example.com/display/DEV/Home"));
    }
}
