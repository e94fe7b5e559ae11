// Stand-in for the marketplace licence manager's API (com.atlassian.upm.api.util.Option): a value
// that is either present (some) or absent (none); only the members this plug-in calls, plus some(),
// which only the job tests' paid licence manager (test code) answers with.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<T> {

    private static final Option<Object> NONE = new Option<>(null);

    // null only in the single NONE instance
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    // A present value; null is refused, as absence is written none().
    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("Option.some needs a value");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    // The value; an absent option throws, as there is nothing to return.
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Option is none");
        }
        return value;
    }
}
