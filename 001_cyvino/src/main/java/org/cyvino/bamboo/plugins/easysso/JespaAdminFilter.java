/*
 * Servlet filter that ends request handling at itself. Every request that reaches it is cast to
 * HTTP and handed to one JespaUploadServlet, built when the filter is constructed, which writes
 * the response.
 */
package org.cyvino.bamboo.plugins.easysso;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfRequestValidator;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.cyvino.easysso.ntlm.config.JespaUploadServlet;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.troubleshooting.ServletHelper;

public class JespaAdminFilter implements Filter
{
    private final JespaUploadServlet jespaUploadServlet;

    public JespaAdminFilter(UserManager userManager, StateManager stateManager, NTLMFileManager ntlmFileManager, I18nResolver resolver, XsrfRequestValidator xsrfRequestValidator, ServletHelper servletHelper) {
        // One servlet instance is created per filter and reused for every request, so that
        // instance serves concurrent requests.
        this.jespaUploadServlet = new JespaUploadServlet(userManager, stateManager,
                ntlmFileManager, resolver, xsrfRequestValidator, servletHelper);
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
            ServletException
    {
        // A non-HTTP request fails this cast with a ClassCastException.
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Every HTTP method, GET included, goes to doPost. filterChain is never invoked, so
        // nothing later in the chain runs for the URLs this filter matches.
        this.jespaUploadServlet.doPost(request, response);
    }

    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    public void destroy()
    {
    }
}
