// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.config.JobRunnerKey): only the members this plug-in calls.
package com.atlassian.scheduler.config;

import java.util.Objects;

/**
 * The key a {@link com.atlassian.scheduler.JobRunner} is registered under; two keys are equal when
 * their strings are.
 */
public final class JobRunnerKey {

    private final String key;

    private JobRunnerKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey && key.equals(((JobRunnerKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
