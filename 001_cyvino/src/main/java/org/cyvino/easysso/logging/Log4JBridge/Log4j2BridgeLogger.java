package org.cyvino.easysso.logging.Log4JBridge;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.slf4j.MDC;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.logging.TestLoggerInterface;

public class Log4j2BridgeLogger implements TestLoggerInterface
{
    private final ApplicationInfoService applicationInfoService;
    private final I18nResolver i18nResolver;

    public Log4j2BridgeLogger(ApplicationInfoService applicationInfoService, I18nResolver i18nResolver)
    {
        this.applicationInfoService = applicationInfoService;
        this.i18nResolver = i18nResolver;
    }

    private final Layout layout = new PatternLayout("%d{ISO8601} %t %-5p [%c] %x  %m%n");

    /**
     * Enables test mode logging for a specific test login ID.
     * While test mode is enabled, the logs are appended to the given string buffer.
     *
     * @param logsBuffer  the buffer that receives the captured logs
     * @param testLoginID the test login ID to enable logging for
     */

    @Override
    public void enableTestModeLogging(StringBuffer logsBuffer, String testLoginID)
    {
        if (StringUtils.isBlank(testLoginID))
        {
            log.warn("Test ID is null for Log4j2BridgeLogger - this will not log to a test login cache.");
            return;
        }
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("org.cyvino");
        StringBufferAppenderBridgeLog4J appender = getOrInitAppender(logger);

        // Save the original log level to MDC to restore it when test mode is disabled
        if (logger.getLevel() != null)
        {
            MDC.put("easysso-test-mode-log-level", logger.getLevel().toString());
        }
        // Point the test mode appender at the string buffer
        try
        {
            if (appender != null)
            {
                appender.setStringBuffer(logsBuffer);
            }
            applicationInfoService.setLogLevel("org.cyvino", "DEBUG");
            if (logsBuffer.length() == 0)
            {
                log.debug("Starting Test mode logging");
            }
            if (logsBuffer.length() == 0)
            {
                logsBuffer.append(i18nResolver.getText("easysso.test.logger.unable.to.append", applicationInfoService.getApplicationName()));
            }
        } catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Disables test mode logging for a specific test login ID.
     * This detaches the string buffer from the test mode appender and restores the original log level.
     * The logs will no longer be captured after this method is called.
     *
     * @param testLoginID the test login ID to disable logging for
     */
    @Override
    public void disableTestModeLogging(String testLoginID)
    {
        org.apache.log4j.Logger logger = Logger.getLogger("org.cyvino");
        Appender appender = logger.getAppender("cyvino-easysso-test-mode");
        if (appender instanceof StringBufferAppenderBridgeLog4J)
        {
            StringBufferAppenderBridgeLog4J bufferAppender = (StringBufferAppenderBridgeLog4J) appender;
            bufferAppender.setStringBuffer(null); // Clear the string buffer
        } else
        {
            log.debug("no test mode appender to disable");
        }

        String originalLevel = MDC.get("easysso-test-mode-log-level");
        if (originalLevel == null || originalLevel.equals("WARN"))
        {
            // If no original level is found, remove the override of default logger level
            logger.setLevel(null);
            applicationInfoService.setLogLevel("org.cyvino", "WARN");
        } else
        {
            // Restore the original log level
            applicationInfoService.setLogLevel("org.cyvino", originalLevel);
        }
    }

    StringBufferAppenderBridgeLog4J getOrInitAppender(org.apache.log4j.Logger logger)
    {
        Appender appender = logger.getAppender("cyvino-easysso-test-mode");
        if (appender instanceof StringBufferAppenderBridgeLog4J)
        {
            return (StringBufferAppenderBridgeLog4J) appender;
        } else
        {
            appender = new StringBufferAppenderBridgeLog4J();
            try
            {
                appender.setLayout(layout);
                appender.setName("cyvino-easysso-test-mode");
                logger.addAppender(appender);
                return (StringBufferAppenderBridgeLog4J) appender;
            } catch (Exception e)
            {
                logger.error(e);
                return null;
            }
        }
    }
}
