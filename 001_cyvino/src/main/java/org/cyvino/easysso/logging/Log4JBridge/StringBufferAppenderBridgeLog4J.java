/*
 * A log4j appender that formats each event with its layout and appends it to a swappable buffer.
 * It captures only while a buffer is set and the event's MDC carries the test-mode key.
 */
package org.cyvino.easysso.logging.Log4JBridge;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.cyvino.easysso.logging.TestLoggerInterface;

public class StringBufferAppenderBridgeLog4J extends AppenderSkeleton

{
    private StringBuffer stringBuffer = null;

    @Override
    protected void append(LoggingEvent event)
    {
        // Only events logged on a thread in test mode belong to the test login's buffer
        if (stringBuffer != null && event.getMDC(TestLoggerInterface.TEST_MODE_ENABLED) != null)
        {
            stringBuffer.append(layout.format(event));
        }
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

    /**
     * Passing null detaches the buffer so that later events are dropped; the stored reference is
     * the caller's own buffer, not a copy.
     */
    public void setStringBuffer(StringBuffer stringBuffer)
    {
        this.stringBuffer = stringBuffer;
    }
}
