/*
 * Schedules a single cleanup run, handled by TestCleanUpRunner, five minutes after
 * runTestModeCleaner is called. The testLoginID is passed as a job parameter, and the job runs
 * once per cluster. The job id is built from the runner user, and the existing job is removed
 * before scheduling. Calling again for the same user therefore replaces the pending cleanup
 * instead of adding a second one.
 */
package org.cyvino.easysso.troubleshooting.scheduled;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobScheduler {

    private static final Logger log = LoggerFactory.getLogger(JobScheduler.class);

    private static final long FIVE_MINUTES_IN_MILLIS = 5 * 60 * 1000L;

    private final SchedulerService schedulerService;

    @Autowired
    public JobScheduler(SchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    /**
     * Calling this again for the same runnerUser before the job fires restarts the five-minute
     * delay and carries the newest testLoginID. The parameter key "testLoginID" must match what
     * TestCleanUpRunner reads.
     */
    public void runTestModeCleaner(String runnerUser, String testLoginID) {
        Map<String, Serializable> params = new HashMap<>();
        params.put("testLoginID", testLoginID);

        final JobConfig jobConfig = JobConfig.forJobRunnerKey(TestCleanUpRunner.TEST_MODE_CLEANER_JOB_KEY)
                .withSchedule(Schedule.runOnce(getFiveMinutesLater()))
                .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                .withParameters(params);
        schedulejob(JobId.of(TestCleanUpRunner.getRunId(runnerUser)), jobConfig);
    }


    private void schedulejob(JobId jobId, JobConfig jobConfig) {
        // Unscheduling first lets the same JobId be reused. If scheduleJob then throws, the
        // earlier job has already been removed; the error is only logged and nothing propagates to
        // the caller.
        schedulerService.unscheduleJob(jobId);
        try {
            log.debug("Scheduling EasySSO test cleanup job: {}. runner: {}. On schedule: {}. With RunMode: {}.", jobId, jobConfig.getJobRunnerKey(), jobConfig.getSchedule(), jobConfig.getRunMode());
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (SchedulerServiceException sse) {
            log.error("Unable to create schedule for EasySSO. Enable debug logging on package 'com.atlassian.jira" +
                    ".scheduler' to find out more", sse);
        }
    }

    private Date getFiveMinutesLater() {
        // Based on wall-clock time, for example a current time of 1,000,000 ms gives 1,300,000 ms.
        long fiveMinutesLater = System.currentTimeMillis() + FIVE_MINUTES_IN_MILLIS;
        return new Date(fiveMinutesLater);
    }

}
