/*
 * Checks test-mode log capture for three frameworks: the log4j 1 bridge appender, the logback test
 * logger and the log4j 2 test logger. The flag is set in the slf4j or log4j 1 MDC for the current
 * thread. Each capture runs under its own name and writes into a StringBuffer.
 */
package org.cyvino.easysso.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.cyvino.easysso.logging.Log4JBridge.StringBufferAppenderBridgeLog4J;
import org.cyvino.easysso.logging.log4j2.TestLoggerLog4J2;
import org.cyvino.easysso.logging.logback.TestLoggerLogback;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The test-mode log capture of each logging framework keeps to its own test login: the bridge's
 * appender takes only events of threads in test mode, and ending one test login's capture ends
 * only that one (logback) and stops it for good (log4j 2).
 */
class TestModeLoggersTest {

    /**
     * Both MDCs are cleared so a flag set by one test does not carry over to the next test on the
     * same thread.
     */
    @AfterEach
    void leaveTestMode() {
        MDC.remove(TestLoggerInterface.TEST_MODE_ENABLED);
        org.apache.log4j.MDC.remove(TestLoggerInterface.TEST_MODE_ENABLED);
    }

    @Test
    void bridgeAppenderTakesOnlyEventsOfThreadsInTestMode() {
        StringBuffer buffer = new StringBuffer();
        StringBufferAppenderBridgeLog4J appender = new StringBufferAppenderBridgeLog4J();
        // With "%m;" each captured event is its message plus ';', so the buffer can be compared
        // exactly.
        appender.setLayout(new PatternLayout("%m;"));
        appender.setStringBuffer(buffer);
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("org.cyvino.Probe");
        // This event is appended before the flag is set and must be dropped.
        appender.doAppend(new LoggingEvent(null, logger, Level.DEBUG, "another user's request", null));
        org.apache.log4j.MDC.put(TestLoggerInterface.TEST_MODE_ENABLED, "true");
        appender.doAppend(new LoggingEvent(null, logger, Level.DEBUG, "the test login", null));
        assertEquals("the test login;", buffer.toString());
    }

    @Test
    void endingOneLogbackCaptureLeavesTheOtherRunning() {
        // Two captures run on one thread under the names "first" and "second"; "first" is ended
        // before anything is logged through slf4j.
        TestLoggerLogback testLogger = new TestLoggerLogback();
        StringBuffer first = new StringBuffer();
        StringBuffer second = new StringBuffer();
        MDC.put(TestLoggerInterface.TEST_MODE_ENABLED, "true");
        testLogger.enableTestModeLogging(first, "first");
        testLogger.enableTestModeLogging(second, "second");
        testLogger.disableTestModeLogging("first");
        LoggerFactory.getLogger("org.cyvino.Probe").error("still captured");
        testLogger.disableTestModeLogging("second");
        // Only "second", still running when the message was logged, may hold it.
        assertFalse(first.toString().contains("still captured"), first.toString());
        assertTrue(second.toString().contains("still captured"), second.toString());
    }

    @Test
    void endedLog4j2CaptureTakesNoMore() {
        TestLoggerLog4J2 testLogger = new TestLoggerLog4J2();
        StringBuffer buffer = new StringBuffer();
        MDC.put(TestLoggerInterface.TEST_MODE_ENABLED, "true");
        testLogger.enableTestModeLogging(buffer, "ended");
        org.apache.logging.log4j.LogManager.getLogger("org.cyvino.Probe").error("during the test");
        // After the capture named "ended" is ended, a later event from the same thread must not
        // reach its buffer.
        testLogger.disableTestModeLogging("ended");
        org.apache.logging.log4j.LogManager.getLogger("org.cyvino.Probe").error("after the test");
        assertTrue(buffer.toString().contains("during the test") && !buffer.toString().contains("after the test"), buffer.toString());
    }
}
