// Part of the wiki-server stand-in: the host's own web parts (current-user filter, login check,
// plug-in request wrappers and the login, logout, dashboard and start pages).
package stubhost;

import com.atlassian.confluence.security.seraph.ConfluenceUserPrincipal;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.servlet.PluginHttpRequestWrapper;
import com.atlassian.sal.api.auth.LoginUriProvider;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

import stubhost.services.HostServices;

/**
 * The host's own web parts: the current-user filter, the login check (what Seraph does), the
 * wrappers that hand requests to the plug-in's filters and servlets as the plug-in framework does,
 * and the pages /login.action, /logout.action, /dashboard.action and the start page /.
 */
final class HostWeb {

    private static final Logger log = Logger.getLogger(HostWeb.class);

    /** Host pages that need a logged-in user. */
    static final Set<String> PROTECTED = Set.of("/dashboard.action");

    private HostWeb() {
    }

    /** First filter: the request's thread acts as the session's user, and as nobody afterwards. */
    static final class UserFilter implements Filter {
        private final HostServices services;

        UserFilter(HostServices services) {
            this.services = services;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            AuthenticatedUserThreadLocal.set(services.currentUser((HttpServletRequest) request));
            try {
                chain.doFilter(request, response);
            } finally {
                AuthenticatedUserThreadLocal.set(null);
            }
        }
    }

    /**
     * Runs after the plug-in's before-login filters: takes up a user they may have logged in, and
     * sends anonymous requests for protected pages to the login page.
     */
    static final class LoginCheckFilter implements Filter {
        private final HostServices services;
        private final LoginUriProvider loginUriProvider;

        LoginCheckFilter(HostServices services, LoginUriProvider loginUriProvider) {
            this.services = services;
            this.loginUriProvider = loginUriProvider;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            ConfluenceUser user = services.currentUser(req);
            AuthenticatedUserThreadLocal.set(user);
            if (user == null && PROTECTED.contains(req.getServletPath())) {
                StringBuffer url = req.getRequestURL();
                if (req.getQueryString() != null) {
                    url.append('?').append(req.getQueryString());
                }
                ((HttpServletResponse) response).sendRedirect(loginUriProvider.getLoginUri(URI.create(url.toString())).toASCIIString());
                return;
            }
            chain.doFilter(request, response);
        }
    }

    /** Hands requests to a plug-in filter wrapped as the plug-in framework does. */
    static final class PluginFilter implements Filter {
        private final Filter filter;

        PluginFilter(Filter filter) {
            this.filter = filter;
        }

        @Override
        public void init(FilterConfig config) throws ServletException {
            filter.init(config);
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            filter.doFilter(new PluginHttpRequestWrapper((HttpServletRequest) request), response, chain);
        }

        @Override
        public void destroy() {
            filter.destroy();
        }
    }

    /** Hands requests to a plug-in servlet wrapped as the plug-in framework does. */
    static final class PluginServlet extends HttpServlet {
        private final Servlet servlet;

        PluginServlet(Servlet servlet) {
            this.servlet = servlet;
        }

        @Override
        public void init(ServletConfig config) throws ServletException {
            super.init(config);
            servlet.init(config);
        }

        @Override
        public void service(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            servlet.service(new PluginHttpRequestWrapper((HttpServletRequest) request), response);
        }

        @Override
        public void destroy() {
            servlet.destroy();
        }
    }

    /**
     * The plug-in's servlet that gives the text of its login button; the host's login page shows it
     * as the text of the plug-in's login web-item, as the plug-in's login-page script would.
     */
    static final String LOGIN_BUTTON_TEXT = "/plugins/servlet/easysso/button";

    /**
     * /login.action: GET shows the form and, below it, the web-items of section "login" that their
     * conditions show; POST checks the user directory and logs the user in.
     */
    static final class LoginServlet extends HttpServlet {
        private final HostServices services;
        private final String baseUrl;
        private final Supplier<List<PluginDescriptor.WebItem>> loginItems;

        LoginServlet(HostServices services, String baseUrl, Supplier<List<PluginDescriptor.WebItem>> loginItems) {
            this.services = services;
            this.baseUrl = baseUrl;
            this.loginItems = loginItems;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            String message = req.getParameter("logout") != null ? "You have been logged out." : null;
            form(req, res, message);
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
            String username = req.getParameter("os_username");
            ConfluenceUser user = username == null ? null : services.authenticate(username, req.getParameter("os_password"));
            if (user == null) {
                log.info("Login failed for " + username);
                form(req, res, "Sorry, your username and password are incorrect - please try again.");
                return;
            }
            HttpSession session = req.getSession();
            session.setAttribute(HostServices.SESSION_USER_KEY, ConfluenceUserPrincipal.of((Principal) user::getName));
            session.removeAttribute(HostServices.LOGGED_OUT_KEY);
            log.info("Logged in: " + user.getName());
            res.sendRedirect(destination(req, req.getParameter("os_destination")));
        }

        /** os_destination: a URL under the base URL, or a path in the context; else the dashboard. */
        private String destination(HttpServletRequest req, String destination) {
            if (destination != null && destination.startsWith(baseUrl + "/")) {
                return destination;
            }
            if (destination != null && destination.startsWith("/") && !destination.startsWith("//")) {
                return req.getContextPath() + destination;
            }
            return req.getContextPath() + "/dashboard.action";
        }

        private void form(HttpServletRequest req, HttpServletResponse res, String message) throws IOException, ServletException {
            String destination = req.getParameter("os_destination");
            StringBuilder items = new StringBuilder();
            for (PluginDescriptor.WebItem item : loginItems.get()) {
                items.append("<p><a id=\"").append(escape(item.linkId())).append("\" href=\"").append(escape(req.getContextPath() + item.link()))
                        .append("\">").append(escape(include(req, res, LOGIN_BUTTON_TEXT))).append("</a></p>");
            }
            res.setContentType("text/html;charset=utf-8");
            res.getWriter().write("<!DOCTYPE html><html><head><title>Log in</title></head><body><h1>Log in</h1>"
                    + (message == null ? "" : "<p id=\"message\">" + escape(message) + "</p>")
                    + "<form method=\"post\" action=\"" + escape(req.getContextPath()) + "/login.action\">"
                    + "<label>Username <input name=\"os_username\"></label> "
                    + "<label>Password <input type=\"password\" name=\"os_password\"></label>"
                    + "<input type=\"hidden\" name=\"os_destination\" value=\"" + escape(destination == null ? "" : destination) + "\">"
                    + " <button type=\"submit\">Log in</button></form>" + items + "</body></html>");
        }

        /** What the servlet at path (in the application) writes for this request. */
        private static String include(HttpServletRequest req, HttpServletResponse res, String path) throws IOException, ServletException {
            StringWriter text = new StringWriter();
            req.getRequestDispatcher(path).include(req, new HttpServletResponseWrapper(res) {
                @Override
                public PrintWriter getWriter() {
                    return new PrintWriter(text);
                }
            });
            return text.toString();
        }
    }

    /** /logout.action: ends the session and goes back to the login page. */
    static final class LogoutServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            HttpSession session = req.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            res.sendRedirect(req.getContextPath() + "/login.action?logout=true");
        }
    }

    /** The start page (the context root): the wiki sends it on to the dashboard. */
    static final class RootServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.sendRedirect(req.getContextPath() + "/dashboard.action");
        }
    }

    /** /dashboard.action: the page that needs a logged-in user (the login check guards it). */
    static final class DashboardServlet extends HttpServlet {
        private final HostServices services;

        DashboardServlet(HostServices services) {
            this.services = services;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            ConfluenceUser user = services.currentUser(req);
            res.setContentType("text/html;charset=utf-8");
            res.getWriter().write("<!DOCTYPE html><html><head><title>Dashboard</title></head><body><h1>Dashboard</h1>"
                    + "<p id=\"user\">Logged in as " + escape(user == null ? "" : user.getName()) + "</p>"
                    + "<p><a href=\"" + escape(req.getContextPath()) + "/logout.action\">Log out</a></p></body></html>");
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
