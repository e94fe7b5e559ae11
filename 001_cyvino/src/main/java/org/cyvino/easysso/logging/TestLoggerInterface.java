/*
 * Constants and contract shared by the test-mode loggers: logger and appender names, the request
 * and session ID parameter, MDC keys, and enable and disable calls keyed by test login ID.
 */
package org.cyvino.easysso.logging;

import org.apache.log4j.Logger;

public interface TestLoggerInterface {
    static Logger log = Logger.getLogger(TestLoggerInterface.class);

    String LOGGER_NAME = "org.cyvino";
    String APPENDER_NAME = "cyvino-easysso-test-mode";
    String TEST_ID_PARAMETER = "logId";
    String TEST_MODE_ENABLED = "easysso-test-mode-enabled";
    String TEST_LOGGER_LEVEL = "easysso-test-mode-log-level";

    void enableTestModeLogging(StringBuffer logBuffer, String testLoginID);
    void disableTestModeLogging(String testLoginID);
}
