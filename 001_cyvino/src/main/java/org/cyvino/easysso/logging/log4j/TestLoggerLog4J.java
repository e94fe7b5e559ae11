package org.cyvino.easysso.logging.log4j;

import com.google.common.base.Strings;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.varia.LevelRangeFilter;
import org.slf4j.MDC;
import org.cyvino.easysso.logging.TestLoggerInterface;

public class TestLoggerLog4J implements TestLoggerInterface
{

    private final Layout layout = new PatternLayout("%d{ISO8601} %t %-5p [%c] %x  %m%n");

    private static final Logger cyvinoLogger = LogManager.getLogger("org.cyvino");

    public TestLoggerLog4J()
    {
    }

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
        if (Strings.isNullOrEmpty(testLoginID))
        {
            log.warn("Test ID is null for TestLoggerLog4J - this will not log to a test login cache.");
            return;
        }
        String appenderName = "cyvino-easysso-test-mode" + "-" + testLoginID;
        if (cyvinoLogger.getAppender(appenderName) != null)
        {
            log.info("The appender exists no need to create a new one");
            return;
        }

        Level originalLevel = getOriginalLevel();


        MDC.put("easysso-test-mode-log-level", String.valueOf(originalLevel.toString()));


        // Create a custom log4j appender that writes into the string buffer
        try
        {
            CustomLog4jCacheAppender appender = new CustomLog4jCacheAppender(logsBuffer);
            appender.setLayout(layout);
            appender.setName(appenderName);
            TestModeFilter testModeFilter = new TestModeFilter();
            appender.addFilter(testModeFilter);
            LevelRangeFilter levelFilter = new LevelRangeFilter();
            levelFilter.setLevelMin(Level.DEBUG);
            appender.addFilter(levelFilter);


            cyvinoLogger.setLevel(Level.DEBUG);
            cyvinoLogger.addAppender(appender);
        } catch (Exception e)
        {
            log.error("Error creating separate log file, plugin must be re-enabled to try again");
        }
    }

    /**
     * Disables test mode logging for a specific test login ID.
     * This will remove the appenders that were added when test mode was enabled.
     * The logs will no longer be captured after this method is called.
     *
     * @param testLoginID the test login ID to disable logging for
     */
    @Override
    public void disableTestModeLogging(String testLoginID)
    {

        // Only this test login's appender is removed
        cyvinoLogger.removeAppender(APPENDER_NAME + "-" + testLoginID);

        String levelAttribute = MDC.get("easysso-test-mode-log-level");
        if (levelAttribute == null)
        {
            return;
        }
        Level originalLevel = Level.toLevel(levelAttribute);

        if (originalLevel == null)
        {
            return;
        }

        if (LogManager.getRootLogger().getLevel().equals(originalLevel))
        {
            removeCyviNoAppender();
        }
        else
        {
            cyvinoLogger.setLevel(originalLevel);
        }
    }

    public void removeCyviNoAppender()
    {
        Logger logger = LogManager.getLogger("org.cyvino");
        logger.setLevel(null);
        logger.setAdditivity(true);
        logger.setResourceBundle(null);
    }

    private static Level getOriginalLevel()
    {
        try
        {
            Level originalLevel = cyvinoLogger.getLevel();


            if (originalLevel == null)
            {
                originalLevel = LogManager.getRootLogger().getLevel();
            }

            if (originalLevel == null)
            {
                originalLevel = LogManager.getRootLogger().getEffectiveLevel();
            }

            if (originalLevel == null)
            {
                log.warn("EasySSO - unable to get root logger original level, using Level.WARN");
                originalLevel = Level.WARN;
            }

            return originalLevel;
        } catch (Exception e)
        {
            log.warn("EasySSO - unable to get root logger original level, using Level.WARN");
            return Level.WARN;
        }

    }
}
