/*
 * The log4j 2 counterpart of log4j.TestModeFilter and logback.LogbackTestModeFilter: an event
 * gets onMatch when it is logged while the test-mode MDC key is set on the logging thread and its
 * level is at least as severe as the filter's level; every other event gets onMismatch. The key
 * is read through slf4j's MDC, where LoggerComponent puts it, as the logback filter does.
 */
package org.cyvino.easysso.logging.log4j2;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.slf4j.MDC;
import org.cyvino.easysso.logging.TestLoggerInterface;

public final class TestModeFilterForLog4J2 extends AbstractFilter {
    private final Level level;

    private TestModeFilterForLog4J2(Level level, Result onMatch, Result onMismatch) {
        super(onMatch, onMismatch);
        this.level = level;
    }

    public static TestModeFilterForLog4J2 createFilter(Level level, Result onMatch, Result onMismatch) {
        return new TestModeFilterForLog4J2(level, onMatch, onMismatch);
    }

    private Result decide(Level eventLevel) {
        boolean testMode = MDC.get(TestLoggerInterface.TEST_MODE_ENABLED) != null;
        return testMode && eventLevel.isMoreSpecificThan(level) ? onMatch : onMismatch;
    }

    @Override
    public Result filter(LogEvent event) {
        return decide(event.getLevel());
    }

    // The forms a logger calls before it builds an event; AbstractFilter routes the ones with
    // single parameters to the varargs form.
    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        return decide(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        return decide(level);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        return decide(level);
    }
}
