// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.SchedulerService): only the members this plug-in calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

/**
 * The host's scheduler: runs the registered {@link JobRunner}s on the jobs' schedules.
 */
public interface SchedulerService {

    void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner);

    void unregisterJobRunner(JobRunnerKey jobRunnerKey);

    /** Schedules the job under the given id, replacing a job already scheduled under it. */
    void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException;

    /** Schedules the job under a new id and returns that id. */
    JobId scheduleJobWithGeneratedId(JobConfig jobConfig) throws SchedulerServiceException;

    /** Removes the job; an unknown id is ignored. */
    void unscheduleJob(JobId jobId);
}
