/*
 * Wraps a servlet response so that flushBuffer calls only set a flag instead of committing output.
 * A later forceFlushBuffer then performs one real flush on the wrapped response, and only if a
 * flush had been requested.
 */
package org.cyvino.easysso.ntlm;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

public class JespaFlushBufferResponseWrapper extends HttpServletResponseWrapper
{


    private boolean wasFlushed = false;

    public JespaFlushBufferResponseWrapper(HttpServletResponse response)
    {
        super(response);
    }

    @Override
    public void flushBuffer() throws IOException
    {
        this.wasFlushed = true;
    }

    public void forceFlushBuffer() throws IOException
    {
        if (wasFlushed) {
            getResponse().flushBuffer();
        }
    }
}
