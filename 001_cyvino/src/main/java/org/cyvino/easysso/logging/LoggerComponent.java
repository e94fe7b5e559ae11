/*
 * Captures log output for a single test login into an in-memory buffer keyed by its test ID.
 * enableTestModeLogging sets an MDC flag on the current thread and passes that ID's buffer to a
 * test logger chosen for whichever logging framework is on the classpath. disableTestModeLogging
 * clears the flag and tells the logger to stop, getLogContent reads the buffer back, and getTestId
 * extracts a sanitised ID from a request. MDC values are per thread, so enable and disable should
 * run on the thread that does the logging.
 */
package org.cyvino.easysso.logging;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.sal.api.message.I18nResolver;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.logging.Log4JBridge.Log4j2BridgeLogger;
import org.cyvino.easysso.logging.log4j.TestLoggerLog4J;
import org.cyvino.easysso.logging.log4j2.TestLoggerLog4J2;
import org.cyvino.easysso.logging.logback.TestLoggerLogback;
import org.cyvino.easysso.troubleshooting.TestModeHelper;

@Component
public class LoggerComponent {
    static Logger log = Logger.getLogger(LoggerComponent.class);

    private static final String TEST_MODE_LOGS_CACHE_KEY = "org.cyvino.easysso.test.mode.log.cache";
    private final I18nResolver i18nResolver;
    private TestLoggerInterface testLogger;

    /**
     * A local cache of up to five buffers, each dropped five minutes after its last access; the
     * loader creates an empty buffer the first time an ID is requested.
     */
    private final Cache<String, StringBuffer> testLogsCache;
    private final ApplicationInfoService applicationInfoService;

    @Autowired
    public LoggerComponent (CacheManager cacheManager, ApplicationInfoService applicationInfoService,
                            I18nResolver i18nResolver) {
        this.testLogsCache = cacheManager.getCache(
                TEST_MODE_LOGS_CACHE_KEY,
                new LoggingCacheLoader(),
                new CacheSettingsBuilder()
                        .expireAfterAccess(5, TimeUnit.MINUTES)
                        .maxEntries(5)
                        .local()
                        .build()
        );
        this.applicationInfoService = applicationInfoService;
        this.i18nResolver = i18nResolver;
    }

    public void enableTestModeLogging(String testLoginID) {
        if(StringUtils.isBlank(testLoginID)) {
            log.debug("Test ID is null - this will not log to a test login cache.");
            return;
        }

        MDC.put(TestLoggerInterface.TEST_MODE_ENABLED,"true");
        // testLogsCache.get creates the buffer if it is absent, so the logger always receives a
        // StringBuffer to append to.
        getTestLogger().enableTestModeLogging(testLogsCache.get(testLoginID), testLoginID);
    }

    public void disableTestModeLogging(String testLoginID) {
        if(StringUtils.isBlank(testLoginID)) {
            log.debug("Test ID is null - this will not log to a test cache and will not disable test mode logging");
            return;
        }

        MDC.remove(TestLoggerInterface.TEST_MODE_ENABLED);
        getTestLogger().disableTestModeLogging(testLoginID);
    }

    /**
     * An ID whose buffer has expired or was never used gets a new empty one from the loader, so
     * the result is an empty string. The ID is not checked for null or blank here.
     */
    public String getLogContent(String testLoginID) {
        return testLogsCache.get(testLoginID).toString();
    }

    /**
     * Looks at the request parameter first and falls back to the session attribute only when a
     * session already exists; getSession(false) avoids creating one.
     */
    public static String getTestId(HttpServletRequest request) {
        String testLoginUUIDRaw = request.getParameter(TestLoggerInterface.TEST_ID_PARAMETER);
        if(request.getSession(false) != null && StringUtils.isBlank(testLoginUUIDRaw)) {
            testLoginUUIDRaw = (String)request.getSession().getAttribute(TestLoggerInterface.TEST_ID_PARAMETER);
        }
        if (StringUtils.isBlank(testLoginUUIDRaw)){
            if(TestModeHelper.getTestMode(request).equals(TestModeHelper.TEST_MODE.TESTING))
                log.info("TestId is empty");
            testLoginUUIDRaw = "";
        }
        // Strips everything except letters, digits and hyphens, so "ab_c-1!" becomes "abc-1". A
        // blank ID becomes the empty string, which the enable and disable methods ignore.
        return testLoginUUIDRaw.replaceAll("[^-0-9a-zA-Z]", "");
    }

    /**
     * Chooses once and keeps the choice in testLogger for the life of the component. Probes run in
     * the order Log4j 2, Log4j, Logback, then the Log4j bridge. The bridge needs only
     * org.apache.log4j.Logger, so it can still apply where the fuller Log4j probe failed. When no
     * probe succeeds, every enable and disable call throws.
     */
    private TestLoggerInterface getTestLogger() {
        if(testLogger != null) return testLogger;

        if(isLog4J2Compatible()) {
            testLogger = new TestLoggerLog4J2();
            return testLogger;
        }

        if(isLog4JCompatible()) {
            testLogger = new TestLoggerLog4J();
            return testLogger;
        }

        if(isLogbackCompatible()) {
            testLogger = new TestLoggerLogback();
            return testLogger;
        }

        if(isLog4JBridgeMode()) {
            testLogger = new Log4j2BridgeLogger(applicationInfoService, i18nResolver);
            return testLogger;
        }

        throw new RuntimeException("No Test Logger found");
    }

    /**
     * Class.forName initialises each class, so a class that exists but depends on a missing one
     * raises NoClassDefFoundError, which is caught along with ClassNotFoundException.
     */
    private boolean isLog4J2Compatible() {
        try {
            LoggerFactory.getLogger("org.cyvino");
            Class.forName("org.apache.logging.log4j.core.Appender");
            Class.forName("org.apache.logging.log4j.Logger");
            Class.forName("org.apache.logging.log4j.core.Layout");
            Class.forName("org.apache.logging.log4j.core.Logger");
            Class.forName("org.apache.logging.log4j.core.appender.FileAppender");
            Class.forName("org.apache.logging.log4j.core.config.Configuration");
            return true;
        } catch (ClassNotFoundException e) {
            log.warn("Log4J2 Classes missing");
            return false;
        } catch (NoClassDefFoundError e ) {
            log.warn("Log4J2 Class Definition dependency missing");
            return false;
        }
    }

    private boolean isLog4JCompatible() {
        try {
            Class.forName("org.apache.log4j.Logger");
            Class.forName("org.apache.log4j.varia.LevelRangeFilter");
            return true;
        } catch (ClassNotFoundException e) {
            log.warn("Log4J Class missing");
            return false;
        } catch (NoClassDefFoundError e ) {
            log.warn("Log4J Class Definition dependency missing");
            return false;
        }
    }

    private boolean isLogbackCompatible() {
        try {
            Class.forName("ch.qos.logback.classic.Level");
            Class.forName("ch.qos.logback.classic.Logger");
            Class.forName("ch.qos.logback.classic.LoggerContext");
            Class.forName("ch.qos.logback.classic.encoder.PatternLayoutEncoder");
            Class.forName("ch.qos.logback.classic.spi.ILoggingEvent");
            Class.forName("ch.qos.logback.core.Appender");
            Class.forName("ch.qos.logback.core.FileAppender");
            Class.forName("ch.qos.logback.core.filter.Filter");
            return true;
        } catch (ClassNotFoundException e) {
            log.warn("Logback Class missing");
            return false;
        } catch (NoClassDefFoundError e ) {
            log.warn("Logback Class Definition dependency missing");
            return false;
        }
    }

    private boolean isLog4JBridgeMode() {
        try {
            Class.forName("org.apache.log4j.Logger");
            return true;
        } catch (ClassNotFoundException e) {
            log.warn("Log4J Class missing");
            return false;
        } catch (NoClassDefFoundError e ) {
            log.warn("Log4J Class Definition dependency missing");
            return false;
        }
    }

    /**
     * Supplies an empty buffer for any test ID, so cache lookups never return null.
     */
    private static class LoggingCacheLoader implements CacheLoader<String, StringBuffer> {
        @Override
        @Nonnull
        public StringBuffer load(@Nonnull String testId) {
            return new StringBuffer();
        }
    }
}
