/*
 * The first of the plug-in's login filters: hands each request to the current state's NTLM
 * filtering (Jespa's challenge and response, in state FULLY_ENABLED only; the other states pass the
 * request on). Behind a proxy the request gets a per-connection Jespa id first. The response holds
 * back flushes while Jespa and the rest of the chain run, and flushes once at the end if one was
 * asked for.
 */
package org.cyvino.easysso.integration.filtering;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ntlm.JespaFlushBufferResponseWrapper;
import org.cyvino.easysso.ntlm.jespa.JespaConnectionIdRequestWrapper;
import org.cyvino.easysso.ntlm.statemachine.StateManager;

@Component
public class NTLMFilter implements Filter {

    private final StateManager stateManager;

    @Autowired
    public NTLMFilter(StateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest wrappedRequest = JespaConnectionIdRequestWrapper.wrapIfRequired((HttpServletRequest) request);
        JespaFlushBufferResponseWrapper wrappedResponse = new JespaFlushBufferResponseWrapper((HttpServletResponse) response);
        try {
            stateManager.getCurrentState().doNTLMFiltering(wrappedRequest, wrappedResponse, chain);
        } finally {
            wrappedResponse.forceFlushBuffer();
        }
    }
}
