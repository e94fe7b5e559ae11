package org.cyvino.easysso.logging.Log4JBridge;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class StringBufferAppenderBridgeLog4J extends AppenderSkeleton

{
    private StringBuffer stringBuffer = null;

    @Override
    protected void append(LoggingEvent event)
    {
        if (stringBuffer != null)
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

    public void setStringBuffer(StringBuffer stringBuffer)
    {
        this.stringBuffer = stringBuffer;
    }
}
