/*
 * Wraps the response while the host's own logout runs, so that the logout cannot commit it:
 * redirects, errors, status codes and the body are held back (dropped), and flushing does
 * nothing. Cookies and other headers pass, so the host still clears its session cookies.
 * SAMLFilter afterwards writes the SAML logout request into the real response.
 */
package org.cyvino.easysso.integration.filtering;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class SAMLLogoutResponseWrapper extends HttpServletResponseWrapper {

    private static final Logger log = Logger.getLogger(SAMLLogoutResponseWrapper.class);

    private final ServletOutputStream outputStream = new ServletOutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        }
    };

    private final PrintWriter writer = new PrintWriter(OutputStream.nullOutputStream());

    public SAMLLogoutResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void sendRedirect(String location) {
        log.debug("Holding back the logout redirect to " + location);
    }

    @Override
    public void sendError(int sc) {
        log.debug("Holding back the logout error " + sc);
    }

    @Override
    public void sendError(int sc, String msg) {
        log.debug("Holding back the logout error " + sc);
    }

    @Override
    public void setStatus(int sc) {
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() {
        return writer;
    }

    @Override
    public void flushBuffer() {
    }
}
