// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.JobRunner): only the members this plug-in calls.
package com.atlassian.scheduler;

/**
 * The work of a scheduled job, registered with the {@link SchedulerService} under a job runner key.
 * It may return null.
 */
public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
