/*
 * Wraps a request so that the two configured parameter names read as "1", matched without regard
 * to case, while every other parameter comes from the wrapped request. A null configured name
 * turns off that override.
 */
package org.cyvino.easysso;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

public class AnonymousLogoutRequestWrapper extends HttpServletRequestWrapper {

    private final String anonymousParameterName;
    private final String logoutParameterName;

    public AnonymousLogoutRequestWrapper(HttpServletRequest request, String anonymousParameterName, String logoutParameterName) {
        super(request);
        this.anonymousParameterName = anonymousParameterName;
        this.logoutParameterName = logoutParameterName;
    }

    @Override
    public String getParameter(String name) {
        if (anonymousParameterName != null && anonymousParameterName.equalsIgnoreCase(name)) {
            return "1";
        }
        if (logoutParameterName != null && logoutParameterName.equalsIgnoreCase(name)) {
            return "1";
        }
        return super.getParameter(name);
    }


}
