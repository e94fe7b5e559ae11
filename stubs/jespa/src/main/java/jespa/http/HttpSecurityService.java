// Part of the stand-in of the third-party NTLM library (jespa.http.HttpSecurityService): only the
// members the plug-in calls by reflection and overrides through a javassist proxy.
package jespa.http;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jespa.ntlm.NtlmSecurityProvider;
import jespa.security.SecurityProviderException;
import jespa.util.LogStream;

/**
 * The HTTP side of NTLM and SPNEGO login. A protected request without an NTLM or Negotiate
 * Authorization header gets a 401 challenge; a request with one hands its token to the
 * configured provider (property provider.classname, default NtlmSecurityProvider), kept in the
 * session under jespa.provider.state for the rest of the handshake. Once the provider is complete,
 * this and later requests go on with the provider's identity as their remote user. Requests that
 * are not protected, or that ask for anonymous access, go on unchanged.
 */
public class HttpSecurityService {

    private static final String PROVIDER_STATE = "jespa.provider.state";

    private static final String DEFAULT_PROVIDER = "jespa.ntlm.NtlmSecurityProvider";

    private Map<String, Object> properties = new HashMap<>();
    private List<Pattern> excludes = new ArrayList<>();

    public HttpSecurityService() {
    }

    /**
     * Takes the properties (names with or without the "jespa." prefix): excludes (comma-separated
     * paths, * matching anything), provider.classname, flags.capabilities.accept.spnego,
     * http.parameter.anonymous.name, http.parameter.logout.name and log.level; the provider gets
     * them all.
     */
    public void init(Map properties) {
        Map<String, Object> copy = new HashMap<>();
        for (Object o : properties.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            copy.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        this.properties = copy;

        List<Pattern> patterns = new ArrayList<>();
        String excludeList = property("excludes");
        if (excludeList != null) {
            for (String exclude : excludeList.split(",")) {
                if (!exclude.trim().isEmpty()) {
                    patterns.add(Pattern.compile(Pattern.quote(exclude.trim()).replace("*", "\\E.*\\Q")));
                }
            }
        }
        this.excludes = patterns;

        String level = property("log.level");
        if (level != null) {
            LogStream.setLevel(Integer.parseInt(level.trim()));
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        if (!isProtected(req)) {
            chain.doFilter(request, response);
            return;
        }

        HttpSession session = req.getSession(false);
        if (session != null && isParameterSet(req, "http.parameter.logout.name")) {
            session.removeAttribute(PROVIDER_STATE);
        }
        Object state = session != null ? session.getAttribute(PROVIDER_STATE) : null;
        NtlmSecurityProvider provider = state instanceof NtlmSecurityProvider ? (NtlmSecurityProvider) state : null;

        String authorization = req.getHeader("Authorization");
        String scheme = authorization == null ? "" : authorization.trim().split("\\s+")[0];
        if (!scheme.equalsIgnoreCase("NTLM") && !scheme.equalsIgnoreCase("Negotiate")) {
            if (provider != null && provider.isComplete()) {
                proceed(req, res, chain, provider);
            } else if (isParameterSet(req, "http.parameter.anonymous.name")) {
                chain.doFilter(request, response);
            } else {
                challenge(res);
            }
            return;
        }

        byte[] token = Base64.getDecoder().decode(authorization.trim().substring(scheme.length()).trim());
        if (provider == null || provider.isComplete()) {
            provider = newProvider();
        }
        byte[] answer;
        try {
            answer = provider.acceptSecContext(token, 0, token.length);
        } catch (SecurityProviderException e) {
            if (session != null) {
                session.removeAttribute(PROVIDER_STATE);
            }
            throw new ServletException(e.getMessage(), e);
        }
        req.getSession().setAttribute(PROVIDER_STATE, provider);

        if (provider.isComplete()) {
            LogStream.println(2, "Authenticated " + provider.getIdentity());
            proceed(req, res, chain, provider);
        } else if (answer != null) {
            res.setHeader("WWW-Authenticate", scheme + " " + Base64.getEncoder().encodeToString(answer));
            res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            challenge(res);
        }
    }

    /**
     * True unless the request's path (without the context path) matches one of the excludes.
     */
    public boolean isProtected(HttpServletRequest req) {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        for (Pattern exclude : excludes) {
            if (exclude.matcher(path).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the authenticated account may go on; every account may.
     */
    public boolean isAllowedAccess(HttpServletRequest req, String identity) {
        return true;
    }

    // Continues with the provider's identity as the remote user, or refuses with 403
    private void proceed(HttpServletRequest req, HttpServletResponse res, FilterChain chain, NtlmSecurityProvider provider)
            throws IOException, ServletException {
        String identity = provider.getIdentity();
        if (!isAllowedAccess(req, identity)) {
            res.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        chain.doFilter(new HttpServletRequestWrapper(req) {
            @Override
            public String getRemoteUser() {
                return identity;
            }

            @Override
            public Principal getUserPrincipal() {
                return () -> identity;
            }
        }, res);
    }

    // 401 offering NTLM, and Negotiate when SPNEGO is accepted
    private void challenge(HttpServletResponse res) {
        res.addHeader("WWW-Authenticate", "NTLM");
        String spnego = property("flags.capabilities.accept.spnego");
        if (spnego != null && ("true".equalsIgnoreCase(spnego) || "yes".equalsIgnoreCase(spnego) || "1".equals(spnego))) {
            res.addHeader("WWW-Authenticate", "Negotiate");
        }
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }

    private NtlmSecurityProvider newProvider() throws ServletException {
        String className = property("provider.classname");
        try {
            Class<?> providerClass = Class.forName(className != null ? className : DEFAULT_PROVIDER, true,
                    HttpSecurityService.class.getClassLoader());
            return (NtlmSecurityProvider) providerClass.getConstructor(Map.class).newInstance(properties);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new ServletException("Cannot create the security provider " + className + ": " + cause.getMessage(), cause);
        }
    }

    // The request parameter named by the property is present
    private boolean isParameterSet(HttpServletRequest req, String property) {
        String name = property(property);
        return name != null && req.getParameter(name) != null;
    }

    // The property as named, else with the "jespa." prefix
    private String property(String name) {
        Object value = properties.get(name);
        if (value == null) {
            value = properties.get("jespa." + name);
        }
        return value == null ? null : value.toString();
    }
}
