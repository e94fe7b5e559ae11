// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.lifecycle.LifecycleAware): a component
// the host calls once the application has started (onStart) and when it stops (onStop).
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {

    void onStart();

    void onStop();
}
