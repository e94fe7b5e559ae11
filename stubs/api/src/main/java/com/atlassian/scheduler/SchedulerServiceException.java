// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.SchedulerServiceException): only the members this plug-in calls.
package com.atlassian.scheduler;

/**
 * Thrown by the {@link SchedulerService} when a job cannot be scheduled.
 */
public class SchedulerServiceException extends Exception {

    public SchedulerServiceException(String message) {
        super(message);
    }

    public SchedulerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
