// Stand-in for the wiki server's short page link (com.atlassian.confluence.pages.TinyUrl): turns the
// identifier of a /x/<identifier> link back into the page id; only the members this plug-in calls.
package com.atlassian.confluence.pages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Base64;

public class TinyUrl {

    private final String identifier;

    public TinyUrl(String identifier) {
        this.identifier = identifier;
    }

    /**
     * The identifier is the page id's little-endian bytes in Base64, with '-' for '/', '_' for
     * '+', and the trailing 'A's and '=' padding left off. Both are put back before decoding.
     */
    public long getPageId() {
        StringBuilder base64 = new StringBuilder(identifier.replace('-', '/').replace('_', '+'));
        while (base64.length() < 12 || base64.length() % 4 != 0) {
            base64.append('A');
        }
        byte[] bytes = Arrays.copyOf(Base64.getDecoder().decode(base64.toString()), 8);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
}
