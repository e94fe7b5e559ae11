package org.cyvino.easysso.logging.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.filter.Filter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.cyvino.easysso.logging.TestLoggerInterface;

/**
 * A desperate helper to log stuff from test mode to the test output storage.
 */
public class TestLoggerLogback implements TestLoggerInterface {

    final static ch.qos.logback.classic.Logger cyvinoLogger = getLogger("org.cyvino");
    final static String PATTERN_LAYOUT = "%date %-5level [%thread] %request %logger{36} %m%n%eThrowable";
    static Logger log = Logger.getLogger(TestLoggerLogback.class);

    /**
     * Start the logging for test mode using the logback backend. Only enabled for
     * the package org.cyvino.
     */
    @Override
    public void enableTestModeLogging(StringBuffer logsBuffer, String testLoginID) {
        if(testLoginID == null) {
            log.warn("Test ID is null for TestLoggerLogback - this will not log to a test login cache.");
            return;
        }
        String appenderName = "cyvino-easysso-test-mode-" + testLoginID;
        Appender<ILoggingEvent> existingAppender = cyvinoLogger.getAppender(appenderName);
        if (existingAppender != null) {
            log.warn("The appender already exist");
            return;
        }
        Level originalLevel = cyvinoLogger.getLevel();
        if (originalLevel == null) {
            // use the root logger
            originalLevel = getRootLogger().getLevel();
        }
        // only insert the log level if it has not been inserted before
        if (MDC.get("easysso-test-mode-log-level") == null) {
            MDC.put("easysso-test-mode-log-level", String.valueOf(originalLevel.toInt()));
        }

        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder layoutEncoder = new PatternLayoutEncoder();
        layoutEncoder.setContext(loggerContext);
        layoutEncoder.setPattern(PATTERN_LAYOUT);
        layoutEncoder.start();

        Filter<ILoggingEvent> testModeFilter = new LogbackTestModeFilter();
        CustomLogbackCacheAppender<ILoggingEvent> appender = new CustomLogbackCacheAppender<>();
        appender.setLoggingBuffer(logsBuffer);
        appender.setContext(loggerContext);
        appender.setLayout(layoutEncoder.getLayout());
        appender.setName(appenderName);
        appender.addFilter(testModeFilter);
        testModeFilter.start();

        appender.start();

        // set the default level to DEBUG
        Level logLevel = Level.DEBUG;
        if (logLevel.isGreaterOrEqual(originalLevel)) {
            logLevel = originalLevel;
        }
        // This code alters the old org.cyvino and limits the logs to DEBUG
        setLevel("org.cyvino", logLevel.levelStr);
        cyvinoLogger.addAppender(appender);
        if (!appender.isStarted()) {
            appender.start();
        }
        if (!cyvinoLogger.isAttached(appender)) {
            cyvinoLogger.addAppender(appender);
        }
    }

    @Override
    public void disableTestModeLogging(String testLoginID) {
        // Only this test login's appender is detached and stopped
        Appender<ILoggingEvent> appender = cyvinoLogger.getAppender(APPENDER_NAME + "-" + testLoginID);
        if (appender != null) {
            cyvinoLogger.detachAppender(appender);
            appender.stop();
        }

        if (MDC.get("easysso-test-mode-log-level") == null) {
            return;
        }
        // the level is stored as its integer value
        String storedLevel = MDC.get("easysso-test-mode-log-level");
        Level originalLevel;
        try {
            originalLevel = Level.toLevel(Integer.parseInt(storedLevel));
        } catch (NumberFormatException e) {
            originalLevel = Level.toLevel(storedLevel);
        }
        // return and just do nothing
        if (originalLevel == null) {
            return;
        }

        // get the root logger level
        if (originalLevel == getRootLogger().getLevel()) {
            // set log level to null, so it is inherited
            cyvinoLogger.setLevel(null);
            cyvinoLogger.setAdditive(true);

        } else {
            // if the original level was not the root logger level, then set the level explicitly
            setLevel("org.cyvino", originalLevel.levelStr);
        }

    }

    @Nonnull
    public static LoggerContext getLoggerContext() {
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    @Nonnull
    public static ch.qos.logback.classic.Logger getLogger(@Nonnull String loggerName) {
        return getLoggerContext().getLogger(loggerName);
    }

    @Nonnull
    public static ch.qos.logback.classic.Logger getRootLogger() {
        return getLogger("ROOT");
    }

    public static void setLevel(@Nonnull String loggerName, @Nullable String levelName) {
        ch.qos.logback.classic.Logger logger = getLogger(loggerName);
        Level effectiveLevel = logger.getEffectiveLevel();
        Level newLevel = toLevel(levelName, effectiveLevel);
        if (!effectiveLevel.equals(newLevel)) {
            logger.setLevel(newLevel);
        }
    }

    /**
     * Convert the level name to a level, default to the default level (as passed)
     */
    public static Level toLevel(String levelName, Level defaultLevel) {
        // work around that oddity that OFF has no shorthand.
        return "false".equals(levelName) ? Level.OFF : Level.toLevel(levelName, defaultLevel);
    }

}
