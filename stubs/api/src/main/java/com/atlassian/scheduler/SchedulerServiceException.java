// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.SchedulerServiceException): only the members this plug-in calls.
package com.atlassian.scheduler;

/**
 * Thrown by the {@link SchedulerService} when a job cannot be scheduled. The plug-in only catches
 * it; the host stand-in's scheduler never throws it.
 */
public class SchedulerServiceException extends Exception {
}
