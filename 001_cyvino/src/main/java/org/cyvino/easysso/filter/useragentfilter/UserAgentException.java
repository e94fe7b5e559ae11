/*
 * Unchecked error for invalid user-agent rule text; the admin resource returns its message in a
 * 400 response.
 */
package org.cyvino.easysso.filter.useragentfilter;

public class UserAgentException extends IllegalArgumentException {
    public UserAgentException(String message) {
        super(message);
    }
}
