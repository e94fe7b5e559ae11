/*
 * The last of the plug-in's login filters, ahead of the host's own login: hands each request to
 * the current state's principal filtering, which (in the licensed states) logs the user in from a
 * custom header, a SAML response, the X.509 attribute or the NTLM remote user, or starts a SAML
 * login.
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
public class PrincipalFilter implements Filter {

    private final StateManager stateManager;

    @Autowired
    public PrincipalFilter(StateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        stateManager.getCurrentState().doPrincipalFiltering(request, response, chain);
    }
}
