package org.cyvino.easysso.logging.log4j2;

import com.google.common.base.Strings;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.MDC;
import org.cyvino.easysso.logging.TestLoggerInterface;

public class TestLoggerLog4J2 implements TestLoggerInterface
{
    private final PatternLayout patternLayout = PatternLayout.newBuilder()
            .withPattern("%-4r [%t] %-5p %c %x - %m%n")
            .build();

    /**
     * Enables test mode logging for a specific test login ID.
     * While test mode is enabled, the logs are appended to the given string buffer.
     *
     * @param logsBuffer the buffer that receives the captured logs
     * @param testId     the test login ID to enable logging for
     */
    @Override
    public void enableTestModeLogging(StringBuffer logsBuffer, String testId)
    {
        if (StringUtils.isBlank(testId))
        {
            log.warn("Test ID is null for TestLoggerLog4J2 - this will not log to a test login cache.");
            return;
        }

        Logger log4j2Logger;
        try
        {
            log4j2Logger = (Logger) LogManager.getLogger("org.cyvino");
        } catch (Exception e)
        {
            log.warn("Can not cast existing logger to log4j2 logger");
            return;
        }

        if (!Strings.isNullOrEmpty(testId))
        {
            MDC.put("easysso-test-mode-log-level", log4j2Logger.getLevel().name());
        }
        try
        {

            LevelRangeFilter levelFilter = LevelRangeFilter.createFilter(Level.DEBUG, Level.ERROR, Filter.Result.ACCEPT, Filter.Result.NEUTRAL);
            levelFilter.start();

            String appenderName = "cyvino-easysso-test-mode" + "-" + testId;

            CustomLog4j2CacheAppender customLog4j2CacheAppender = CustomLog4j2CacheAppender.createAppender(appenderName, patternLayout, logsBuffer);
            customLog4j2CacheAppender.start();

            TestModeFilterForLog4J2 testModeFilterForLog4J2 = TestModeFilterForLog4J2.createFilter(Level.DEBUG, Filter.Result.NEUTRAL, Filter.Result.DENY);
            testModeFilterForLog4J2.start();

            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            Configuration config = ctx.getConfiguration();
            LoggerConfig loggerConfig = config.getLoggerConfig("org.cyvino");

            config.addAppender(customLog4j2CacheAppender);
            config.addFilter(testModeFilterForLog4J2);
            config.addFilter(levelFilter);
            Configurator.setLevel("org.cyvino", Level.DEBUG);
            loggerConfig.addAppender(customLog4j2CacheAppender, Level.DEBUG, levelFilter);
            ctx.updateLoggers();
        } catch (Exception e)
        {
            log.warn("Unable to configure Log4J2");
        }

    }

    /**
     * Disables test mode logging for a specific test login ID.
     * This restores the log level that was saved when test mode was enabled and removes the
     * test login's capture appender.
     *
     * @param testId the test login ID to disable logging for
     */
    @Override
    public void disableTestModeLogging(String testId)
    {

        try
        {
            Logger log4j2Logger = (Logger) LogManager.getLogger("org.cyvino");
        } catch (Exception e)
        {
            log.warn("Can not cast existing logger to log4j2 logger");
            return;
        }

        if (StringUtils.isBlank(testId))
        {
            log.warn("Test ID is null - this will not log to a test login file and will not disable test mode logging");
            return;
        }

        String originalLevel = MDC.get("easysso-test-mode-log-level");
        if (originalLevel == null)
        {
            originalLevel = Level.INFO.name();
        }
        Configurator.setLevel("org.cyvino", Level.getLevel(originalLevel));

        // Remove this test login's capture appender from the loggers, the root logger included, and
        // from the configuration, and stop it
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        String appenderName = APPENDER_NAME + "-" + testId;
        ctx.getConfiguration().getRootLogger().removeAppender(appenderName);
        ((AbstractConfiguration) ctx.getConfiguration()).removeAppender(appenderName);
        ctx.updateLoggers();
    }
}
