/*
 * A log4j appender that writes every event it receives, formatted by its layout, into a buffer
 * fixed at construction; choosing which events to keep is left to attached filters.
 */
package org.cyvino.easysso.logging.log4j;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class CustomLog4jCacheAppender extends AppenderSkeleton
{
    private final StringBuffer logsBuffer;

    public CustomLog4jCacheAppender(StringBuffer logsBuffer)
    {
        this.logsBuffer = logsBuffer;
    }
    @Override
    protected void append(LoggingEvent event)
    {
            logsBuffer.append(layout.format(event));
    }

    @Override
    public void close()
    {

    }
    @Override
    public boolean requiresLayout()
    {
        return true;
    }
}
