/*
 * A log4j filter that denies events whose MDC lacks the test-mode key and otherwise stays neutral,
 * so later filters decide.
 */
package org.cyvino.easysso.logging.log4j;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class TestModeFilter extends Filter{

    public int decide(LoggingEvent loggingEvent) {
        if ( loggingEvent.getMDC("easysso-test-mode-enabled") != null) {
            return Filter.NEUTRAL;
        } else {
            return Filter.DENY;
        }
    }
}
