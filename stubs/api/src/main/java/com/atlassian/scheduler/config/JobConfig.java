// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.config.JobConfig): only the members this plug-in calls.
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable description of a job: which runner, on which schedule, in which run mode, with which
 * parameters. Each with... method returns a changed copy. Defaults: run once as soon as possible,
 * once per cluster, no parameters.
 */
public final class JobConfig {

    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;
    private final RunMode runMode;
    private final Map<String, Serializable> parameters;

    private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule, RunMode runMode,
                      Map<String, Serializable> parameters) {
        this.jobRunnerKey = jobRunnerKey;
        this.schedule = schedule;
        this.runMode = runMode;
        this.parameters = parameters;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(Objects.requireNonNull(jobRunnerKey, "jobRunnerKey"), Schedule.runOnce(null),
                RunMode.RUN_ONCE_PER_CLUSTER, Collections.emptyMap());
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, Objects.requireNonNull(schedule, "schedule"), runMode, parameters);
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, schedule, Objects.requireNonNull(runMode, "runMode"), parameters);
    }

    /** Keeps a copy of the given parameters; null means none. */
    public JobConfig withParameters(Map<String, Serializable> parameters) {
        Map<String, Serializable> copy = parameters == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(parameters));
        return new JobConfig(jobRunnerKey, schedule, runMode, copy);
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public RunMode getRunMode() {
        return runMode;
    }

    /** The job's parameters, read-only. */
    public Map<String, Serializable> getParameters() {
        return parameters;
    }
}
