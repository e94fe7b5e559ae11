/*
 * The second of the plug-in's login filters: hands each request to the current state's X.509
 * filtering, which (in the licensed states, with X.509 enabled) reads the client certificate and
 * sets the request attribute the principal filter logs the user in from.
 */
package org.cyvino.easysso.integration.filtering;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ntlm.statemachine.StateManager;

@Component
public class X509Filter implements Filter {

    private final StateManager stateManager;

    @Autowired
    public X509Filter(StateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        stateManager.getCurrentState().doX509Filtering(request, response, chain);
    }
}
