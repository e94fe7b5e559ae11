/*
 * Request wrapper whose getHeader returns null for X-Forwarded-For in any letter case; every other
 * call goes to the wrapped request unchanged.
 */
package org.cyvino.easysso.customauth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class UnforwardableRequestWrapper extends HttpServletRequestWrapper {
    public UnforwardableRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getHeader(String name) {
        // Header names are case-insensitive
        if ("x-forwarded-for".equalsIgnoreCase(name))
            return null;
        return super.getHeader(name);
    }
}
