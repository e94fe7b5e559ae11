/*
 * Answers GET requests by handing the response to whatever state the StateManager currently holds,
 * which writes the password script reply; the servlet keeps no state beyond the injected manager.
 */
package org.cyvino.easysso.ntlm.config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ntlm.statemachine.StateManager;

@Component
public class PasswordScriptServlet extends HttpServlet {
      private final StateManager stateManager;

      @Autowired
      public PasswordScriptServlet(StateManager stateManager) {
            super();

            this.stateManager = stateManager;
      }

      @Override
    public void doGet(HttpServletRequest request,
            HttpServletResponse response)
             throws IOException,ServletException
{
                  // The current state is read on each request, so a state change takes effect on
                  // the next GET.
                  stateManager.getCurrentState().doPasswordScriptResponse(response);
    }
}
