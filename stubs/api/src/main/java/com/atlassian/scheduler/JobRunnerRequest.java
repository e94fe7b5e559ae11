// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.JobRunnerRequest): only the members this plug-in calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

/**
 * What the scheduler hands to a {@link JobRunner} for one run.
 */
public interface JobRunnerRequest {

    /** The configuration the job was scheduled with. */
    JobConfig getJobConfig();
}
