/*
 * Captures the plug-in's log lines of an SSO test login. While the session is in test mode, a
 * request to one of the test URLs (see TestModeHelper) runs with test-mode logging on for the
 * test's log id, and off again afterwards, on the request's own thread (the flag lives in the
 * thread's MDC). When a request starts a test, the clean-up job is scheduled, which turns the
 * capture off should the test never finish.
 */
package org.cyvino.easysso.integration.filtering;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.logging.LoggerComponent;
import org.cyvino.easysso.troubleshooting.TestModeHelper;
import org.cyvino.easysso.troubleshooting.scheduled.JobScheduler;

@Component
public class TestModeLoggingFilter implements Filter {

    private static final Logger log = Logger.getLogger(TestModeLoggingFilter.class);

    private final LoggerComponent loggerComponent;
    private final JobScheduler jobScheduler;
    private final UserManager userManager;

    @Autowired
    public TestModeLoggingFilter(LoggerComponent loggerComponent, JobScheduler jobScheduler, UserManager userManager) {
        this.loggerComponent = loggerComponent;
        this.jobScheduler = jobScheduler;
        this.userManager = userManager;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        if (TestModeHelper.getTestMode(httpServletRequest) != TestModeHelper.TEST_MODE.TESTING) {
            chain.doFilter(request, response);
            // a test was started by this request: clean up after it in any case
            if (TestModeHelper.getTestMode(httpServletRequest) == TestModeHelper.TEST_MODE.TESTING) {
                String testId = LoggerComponent.getTestId(httpServletRequest);
                UserProfile user = userManager.getRemoteUser(httpServletRequest);
                log.debug("Test " + testId + " started; scheduling its clean-up");
                jobScheduler.runTestModeCleaner(user == null ? testId : user.getUsername(), testId);
            }
            return;
        }
        String testId = LoggerComponent.getTestId(httpServletRequest);
        loggerComponent.enableTestModeLogging(testId);
        try {
            chain.doFilter(request, response);
        } finally {
            loggerComponent.disableTestModeLogging(testId);
        }
    }
}
