/*
 * Checked exception whose message explains why a filter list failed to parse.
 */
package org.cyvino.easysso.filter.ipfilter;

public class IPFilterParserException extends Exception {

    public IPFilterParserException(String message) {
        super(message);
    }

}
