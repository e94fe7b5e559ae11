// Stand-in for the wiki server's scheduler API (com.atlassian.scheduler.config.JobId): only the members this plug-in calls.
package com.atlassian.scheduler.config;

import java.util.Objects;

/**
 * The id of a scheduled job; two ids are equal when their strings are.
 */
public final class JobId {

    private final String id;

    private JobId(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobId && id.equals(((JobId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
