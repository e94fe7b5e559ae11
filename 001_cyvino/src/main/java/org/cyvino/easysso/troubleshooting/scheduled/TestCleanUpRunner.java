/*
 * Runs the cleanup job that JobScheduler sets up. It reads testLoginID from the job parameters and
 * asks LoggerComponent to disable test-mode logging for that id. Its runner key and the per-user
 * job id format are shared with JobScheduler.
 */
package org.cyvino.easysso.troubleshooting.scheduled;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.logging.LoggerComponent;

@Component
public class TestCleanUpRunner implements JobRunner {

    public static final Logger log = Logger.getLogger(TestCleanUpRunner.class);

    /**
     * Derived from the fully qualified class name; JobScheduler uses this same constant as the job
     * runner key.
     */
    public static final JobRunnerKey TEST_MODE_CLEANER_JOB_KEY = JobRunnerKey.of(TestCleanUpRunner.class.getName());

    private final LoggerComponent loggerComponent;

    @Autowired
    public TestCleanUpRunner(LoggerComponent loggerComponent) {
        this.loggerComponent = loggerComponent;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        Map<String, Serializable> params = jobRunnerRequest.getJobConfig().getParameters();
        // The key must match the one JobScheduler stores. A missing key yields null, and a
        // non-String value would fail the cast.
        String testLoginID = (String) params.get("testLoginID");
        if (testLoginID != null) {
            loggerComponent.disableTestModeLogging(testLoginID);
            log.debug("Test mode cleared");
            return JobRunnerResponse.success();
        }
        log.debug("Test mode can not be cleared, testLoginID not found");
        // Without a testLoginID, nothing is disabled and the method returns null rather than a
        // success response.
        return null;
    }

    /**
     * For example, "admin" gives "easysso-test-mode-cleaner-admin"; one id per user keeps that
     * user's jobs replacing each other.
     */
    public static String getRunId(String runnerUser) {
        return "easysso-test-mode-cleaner-" + runnerUser;
    }
}
