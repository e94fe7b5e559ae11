// Stand-in for the host's event API (com.atlassian.event.api.EventPublisher): only the members this
// plug-in calls.
package com.atlassian.event.api;

public interface EventPublisher {

    // Hands the event to every registered listener method whose parameter type accepts it.
    void publish(Object event);

    // Subscribes the listener's annotated methods to the events of their parameter types.
    void register(Object listener);

    void unregister(Object listener);
}
