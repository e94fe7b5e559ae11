/*
 * Starts the repeating heartbeat job and owns the job-runner registrations for it and for the
 * test-mode clean-up job. Through the PluginStartupFactory callbacks, onPluginLaunched initialises
 * StateManager once properties are set and the plugin is enabled. Later, onLifecycleReady
 * registers both runners and schedules HeartBeatRunner. destroy undoes this in order: the
 * listener, then the runners, then the scheduled job.
 */
package org.cyvino.easysso.ntlm.scheduled;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.troubleshooting.scheduled.TestCleanUpRunner;

@Component
@ExportAsService({HeartBeatScheduler.class})
public class HeartBeatScheduler extends PluginStartupFactory {

    // Heartbeat period of 30000 ms, so there is one run every 30 seconds after the first.
    final static long INTERVAL_IN_MILLISECONDS = 30000;
    // Delay before the first run, counted from the moment createSchedule executes.
    final static long INITIAL_DELAY_MILLISECONDS = 15000;
    private static final Logger log = Logger.getLogger(HeartBeatRunner.class);
    private final StateManager stateManager;
    private HeartBeatRunner heartBeatRunner;
    private TestCleanUpRunner testCleanUpRunner;

    // Set only by a successful scheduling call; it stays null if scheduling failed or never ran,
    // which is what unSchedule checks.
    private JobId jobId;

    @Autowired
    public HeartBeatScheduler(SchedulerService schedulerService, EventPublisher eventPublisher,
                              ApplicationInfoService applicationInfoService, HeartBeatRunner heartBeatRunner,
                              StateManager stateManager, TestCleanUpRunner testCleanUpRunner)
    {
        super(schedulerService, eventPublisher, applicationInfoService);
        this.heartBeatRunner = heartBeatRunner;
        this.stateManager = stateManager;
        this.testCleanUpRunner = testCleanUpRunner;
    }

    private void createSchedule(long intervalInMillis) {
        // Runners are registered first so that the job key already has a runner when the first run
        // fires.
        registerJobRunner();

        // Example: if this is created at time T, the job runs at T+15 s, T+45 s, T+75 s and so on.
        // RUN_LOCALLY ties the job to this node rather than making it a single cluster-wide job.
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(HeartBeatRunner.HEARTBEAT_KEY)
                .withSchedule(Schedule.forInterval(intervalInMillis, new Date(System.currentTimeMillis() + INITIAL_DELAY_MILLISECONDS)))
                .withRunMode(RunMode.RUN_LOCALLY);


        try {
            jobId = schedulerService.scheduleJobWithGeneratedId(jobConfig);
            log.debug("Successfully scheduled jobId=" + jobId);
        } catch (SchedulerServiceException sse) {
            // A failed schedule is only logged: start-up carries on without heartbeats, and jobId
            // keeps its previous value.
            log.error(sse);
        }
    }

    private void unSchedule() {
        if (jobId != null) {
            schedulerService.unscheduleJob(jobId);
        }
    }

    private void registerJobRunner() {
        log.debug("register Job Runner");
        schedulerService.registerJobRunner(HeartBeatRunner.HEARTBEAT_KEY, heartBeatRunner);
        schedulerService.registerJobRunner(TestCleanUpRunner.TEST_MODE_CLEANER_JOB_KEY, testCleanUpRunner);
    }

    private void unregisterJobRunner() {
        log.debug("unregisterJobRunner");
        schedulerService.unregisterJobRunner(HeartBeatRunner.HEARTBEAT_KEY);
        schedulerService.unregisterJobRunner(TestCleanUpRunner.TEST_MODE_CLEANER_JOB_KEY);
    }

    public void destroy() {
        super.destroy();
        unregisterJobRunner();
        unSchedule();
    }

    protected void onPluginLaunched() {
        stateManager.init();
    }

    protected void onLifecycleReady() {
        createSchedule(INTERVAL_IN_MILLISECONDS);
    }

}
