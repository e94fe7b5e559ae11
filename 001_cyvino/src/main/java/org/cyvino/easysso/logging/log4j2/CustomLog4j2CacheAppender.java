/*
 * A Log4j2 appender that writes each event, serialized by its layout, as text into a buffer given
 * at creation.
 */
package org.cyvino.easysso.logging.log4j2;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;

public class CustomLog4j2CacheAppender extends AbstractAppender  {

    private final StringBuffer logsBuffer;

    protected CustomLog4j2CacheAppender(String name, Layout<?> layout,StringBuffer logsBuffer) {

        // No filter is attached, and ignoreExceptions is false, so a failure while appending
        // propagates to the logging call.
        super(name, null, layout, false, null);
        this.logsBuffer = logsBuffer;
    }

    @Override
    public void append(LogEvent event) {
            logsBuffer.append(getLayout().toSerializable(event).toString());
    }

    public static CustomLog4j2CacheAppender createAppender(String name, Layout<?> layout, StringBuffer logsBuffer) {
        if (name == null)
        {
            LOGGER.error("No name provided for CustomLog4j2CacheAppender");
            // A missing name yields null rather than an exception; a null layout or buffer is not
            // checked here.
            return null;
        }
        return new CustomLog4j2CacheAppender(name, layout,logsBuffer);
    }

}
