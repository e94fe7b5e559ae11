// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.config.Schedule): only the members this plug-in calls.
package com.atlassian.scheduler.config;

import java.util.Date;

/**
 * When a job runs: once at a time, or repeatedly at a fixed interval from a first run time. A null
 * time means as soon as possible.
 */
public final class Schedule {

    /** The two kinds of schedule. */
    public enum Type {
        RUN_ONCE,
        INTERVAL
    }

    private final Type type;
    private final Date firstRunTime;
    private final long intervalInMillis;

    private Schedule(Type type, Date firstRunTime, long intervalInMillis) {
        this.type = type;
        this.firstRunTime = firstRunTime != null ? new Date(firstRunTime.getTime()) : null;
        this.intervalInMillis = intervalInMillis;
    }

    /** Runs once at the given time. */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(Type.RUN_ONCE, runTime, 0L);
    }

    /** Runs at firstRunTime and then every intervalInMillis milliseconds. */
    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        if (intervalInMillis <= 0) {
            throw new IllegalArgumentException("intervalInMillis must be positive: " + intervalInMillis);
        }
        return new Schedule(Type.INTERVAL, firstRunTime, intervalInMillis);
    }

    public Type getType() {
        return type;
    }

    /** The (first) run time, or null for as soon as possible. */
    public Date getFirstRunTime() {
        return firstRunTime != null ? new Date(firstRunTime.getTime()) : null;
    }

    /** The interval between runs; 0 for a run-once schedule. */
    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    @Override
    public String toString() {
        return "Schedule[" + type + ", firstRunTime=" + firstRunTime
                + (type == Type.INTERVAL ? ", intervalInMillis=" + intervalInMillis : "") + "]";
    }
}
