// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.JobRunnerResponse): only the members this plug-in calls.
package com.atlassian.scheduler;

/**
 * The outcome a {@link JobRunner} reports for one run.
 */
public final class JobRunnerResponse {

    private static final JobRunnerResponse SUCCESS = new JobRunnerResponse();

    private JobRunnerResponse() {
    }

    /** The run completed successfully. */
    public static JobRunnerResponse success() {
        return SUCCESS;
    }
}
