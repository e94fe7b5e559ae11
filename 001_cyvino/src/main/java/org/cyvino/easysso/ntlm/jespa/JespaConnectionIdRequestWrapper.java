package org.cyvino.easysso.ntlm.jespa;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * in this class we are taking care about the jespa-connection-id header; when this header is absent,
 * it is derived from the X-Forwarded-For and X-Forwarded-Port headers
 */
public class JespaConnectionIdRequestWrapper extends HttpServletRequestWrapper {
    private static final Logger log = Logger.getLogger(JespaConnectionIdRequestWrapper.class);
    private static final String X_FORWARDED_FOR = "x-forwarded-for";
    private static final String X_FORWARDED_PORT = "x-forwarded-port";
    private static final String JESPA_CONNECTION_ID_HEADER = "jespa-connection-id";

    private final String jespaConnectionId;

    private JespaConnectionIdRequestWrapper(HttpServletRequest request, String jespaConnectionId) {
        super(request);
        // prefix marks ids that were built from X-Forwarded-For and X-Forwarded-Port
        this.jespaConnectionId = "EASYSSO:" + jespaConnectionId;
    }

    public static HttpServletRequest wrapIfRequired(HttpServletRequest request) {

        if (request.getHeader(JESPA_CONNECTION_ID_HEADER) != null) {
            return request;
        }

        String xForwardedForList = request.getHeader(X_FORWARDED_FOR);
        if ((xForwardedForList == null) || (xForwardedForList.length() == 0)) {
            // nothing to process
            return request;
        }


        String[] xForwardedForIPs = StringUtils.splitPreserveAllTokens(xForwardedForList, ',');
        if ((xForwardedForIPs.length == 0) || (xForwardedForIPs[0].length() == 0)) {
            // first element is empty
            return request;
        }

        int i = xForwardedForIPs[0].indexOf(':');
        StringBuilder connectionIdBuilder = new StringBuilder();
        String xForwardedPortList;

        if (i > 0) {
            // first element contains a colon - IPv6 address or value of form ip:port

            if ((xForwardedForIPs[0].indexOf(':', i + 1) < 0) || ((xForwardedForIPs[0].charAt(0) == '[') && (xForwardedForIPs[0].indexOf("]:") > 0))) {
                // but it is not really IPv6, just has <IP>:<PORT> set in first X-Forwarded-For element
                connectionIdBuilder.append(xForwardedForIPs[0]);
            } else {
                xForwardedPortList = request.getHeader(X_FORWARDED_PORT);
                    if ((xForwardedPortList != null) && (xForwardedPortList.length() > 0)) {
                        String[] xForwardedPorts = StringUtils.splitPreserveAllTokens(xForwardedPortList, ',');
                        if (xForwardedPorts.length == xForwardedForIPs.length) {
                            // IPv6 address in square brackets followed by :<port>
                            connectionIdBuilder.append("[").append(xForwardedForIPs[0]).append("]:").append(xForwardedPorts[0]);
                            request = new JespaConnectionIdRequestWrapper(request, connectionIdBuilder.toString());
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug(MessageFormat.format("X-Forwarded-For and X-Forwarded-Port lists are of different length <{0}> and <{1}> - no automatic Jespa-Connection-Id set", xForwardedForList, xForwardedPortList));
                            }
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(MessageFormat.format("X-Forwarded-For first list element <{0}> seems to be IPv6 but X-Forwarded-Port list is empty", xForwardedForIPs[0]));
                        }
                    }
                return request;
            }

        } else if (i == -1) {
            // looks like IPv4 address
            xForwardedPortList = request.getHeader(X_FORWARDED_PORT);
            if ((xForwardedPortList != null) && (xForwardedPortList.length() > 0)) {
                String[] xForwardedPorts = xForwardedPortList.split(",");
                if (xForwardedPorts.length == xForwardedForIPs.length) {
                    // IP address and port - xForwardedForIPs[0] is IPv4
                    connectionIdBuilder.append(xForwardedForIPs[0]).append(":").append(xForwardedPorts[0]);
                    request = new JespaConnectionIdRequestWrapper(request, connectionIdBuilder.toString());
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug(MessageFormat.format("X-Forwarded-For and X-Forwarded-Port lists are of different length <{0}> and <{1}> - no automatic Jespa-Connection-Id set", xForwardedForList, xForwardedPortList));
                    }
                }
                return request;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug(MessageFormat.format("X-Forwarded-For first list element <{0}> seems to be IPv4 but X-Forwarded-Port list is empty", xForwardedForIPs[0]));
                }
                return request;
            }

        } else {
            // i == 0, invalid data in X-F-F, just do nothing
            return request;
        }

        String connectionId = connectionIdBuilder.toString();
        if (log.isDebugEnabled()) {
            log.debug(MessageFormat.format("Connection id: {0}", connectionId));
        }
        request = new JespaConnectionIdRequestWrapper(request, connectionId);
        return request;
    }

    @Override
    public String getHeader(String name) {
        if (JESPA_CONNECTION_ID_HEADER.equalsIgnoreCase(name)) {
            return getJespaConnectionId();
        } else {
            return super.getHeader(name);
        }
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        if (!isProtected() || !JESPA_CONNECTION_ID_HEADER.equalsIgnoreCase(name)) {
            return super.getHeaders(name);
        }
        return Collections.enumeration(Collections.singletonList(getJespaConnectionId()));
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        Enumeration<String> headerNames = super.getHeaderNames();
        String header = super.getHeader(JESPA_CONNECTION_ID_HEADER);
        if (header != null) {
            // header was really set, just pass through
            return headerNames;
        }
        // jespaConnectionId header was absent and is added, so make sure to return it also
        ArrayList<String> list = Collections.list(headerNames);
        list.add(JESPA_CONNECTION_ID_HEADER);
        return Collections.enumeration(list);
    }

    private String getJespaConnectionId() {

        if (!isProtected()) {
            return jespaConnectionId;
        }

        // make jespaConnectionId value depend on session, so that the same client
        // gets a different id in each session

        return jespaConnectionId + ":" + this.getSession(true).getId();
    }

    private boolean isProtected() {
        Object isProtected = getAttribute(JespaClassLoader.REQUEST_IS_PROTECTED_ATTRIBUTE);
        return !(isProtected instanceof Boolean) || ((boolean) isProtected);
    }
}
