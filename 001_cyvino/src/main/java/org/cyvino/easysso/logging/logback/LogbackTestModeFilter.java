/*
 * Lets a logback event pass on to later filters only while the MDC holds the test-mode key and the
 * event level is DEBUG, INFO, WARN or ERROR; all other events are denied.
 */
package org.cyvino.easysso.logging.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.Arrays;
import java.util.List;

import org.slf4j.MDC;

public class LogbackTestModeFilter extends Filter<ILoggingEvent> {

    private static final List<Level> eventsToKeep =
            Arrays.asList(Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR);

    @Override
    public FilterReply decide(ILoggingEvent event) {
        if (MDC.get("easysso-test-mode-enabled") == null) {
            return FilterReply.DENY;
        }
        if (eventsToKeep.contains(event.getLevel())) {
            // NEUTRAL rather than ACCEPT, so any other filters on the appender still get to
            // decide.
            return FilterReply.NEUTRAL;
        }
        return FilterReply.DENY;
    }
}
