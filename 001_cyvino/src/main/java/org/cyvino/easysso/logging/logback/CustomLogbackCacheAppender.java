/*
 * The logback counterpart of log4j.CustomLog4jCacheAppender: appends each event, formatted by its
 * layout, to a StringBuffer. TestLoggerLogback sets the buffer of a test login and the layout
 * before it starts the appender.
 */
package org.cyvino.easysso.logging.logback;

import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

public class CustomLogbackCacheAppender<E> extends AppenderBase<E> {
    private StringBuffer loggingBuffer;
    private Layout<E> layout;

    @Override
    protected void append(E event) {
        loggingBuffer.append(layout.doLayout(event));
    }

    public void setLoggingBuffer(StringBuffer loggingBuffer) {
        this.loggingBuffer = loggingBuffer;
    }

    public void setLayout(Layout<E> layout) {
        this.layout = layout;
    }
}
