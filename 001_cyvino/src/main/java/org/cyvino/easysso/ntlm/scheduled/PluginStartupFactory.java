/*
 * Collects three startup signals, which may arrive in any order: Spring's afterPropertiesSet, the
 * PluginEnabledEvent for this plugin's own key, and SAL's onStart. From them it fires two subclass
 * hooks. onPluginLaunched runs once the first two have arrived, and onLifecycleReady runs when all
 * three have, so it always comes after onPluginLaunched. The event listener is registered in
 * afterPropertiesSet and removed once ready or on destroy.
 */
package org.cyvino.easysso.ntlm.scheduled;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;

import java.util.EnumSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.cyvino.easysso.ApplicationInfoService;

/**
 * Base for components that need to run code once the plugin has been enabled
 * and the application has started.
 */
public abstract class PluginStartupFactory implements LifecycleAware, InitializingBean, DisposableBean {

    private static final Logger log = Logger.getLogger(PluginStartupFactory.class);

    public static enum LifecycleEvent {
        AFTER_PROPERTIES_SET,
        PLUGIN_ENABLED,
        LIFECYCLE_AWARE_ON_START
    }

    protected final SchedulerService schedulerService;

    protected final EventPublisher eventPublisher;

    protected final ApplicationInfoService applicationInfoService;

    private boolean pluginLaunched;
    /**
     * Accessed through the synchronized helpers. Because it is a set, a repeated event is not
     * counted twice.
     */
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    public PluginStartupFactory(SchedulerService schedulerService, EventPublisher eventPublisher,
                                ApplicationInfoService applicationInfoService) {
        this.schedulerService = schedulerService;
        this.eventPublisher = eventPublisher;
        this.applicationInfoService = applicationInfoService;
    }

    /**
     * Called by SAL once the application has started.
     */
    @Override
    public void onStart() {
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);
    }

    @Override
    public void onStop() {
        // nothing
    }

    @Override
    public void destroy() {
        unregisterListener();
    }

    @Override
    public void afterPropertiesSet() {
        // The listener is registered before this event is recorded so that a PluginEnabledEvent
        // arriving right afterwards is not missed.
        registerListener();
        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // Enable events for other plugins are ignored; only an event whose key equals this
        // plugin's key counts.
        if (applicationInfoService.getPluginKey().equals(event.getPlugin().getKey())) {
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    private void registerListener() {
        log.debug("Register listener");
        eventPublisher.register(this);
    }

    private void unregisterListener() {
        log.debug("Unregister listener");
        eventPublisher.unregister(this);
    }

    private synchronized void addLifecycleEvent(LifecycleEvent lifecycleEvent) {
        log.debug("Lifecycle event: " + lifecycleEvent.toString());
        lifecycleEvents.add(lifecycleEvent);
    }

    private synchronized boolean isLifecycleReady() {
        // Ready means every enum constant has been seen, so adding a constant to LifecycleEvent
        // adds it to the requirement automatically.
        return lifecycleEvents.size() == LifecycleEvent.values().length;
    }

    private synchronized boolean canPluginLaunch() {
        return lifecycleEvents.contains(LifecycleEvent.AFTER_PROPERTIES_SET)
            && lifecycleEvents.contains(LifecycleEvent.PLUGIN_ENABLED);
    }

    /**
     * Records the event and runs the callbacks whose required events have all occurred.
     */
    public synchronized void onLifecycleEvent(LifecycleEvent lifecycleEvent) {
        addLifecycleEvent(lifecycleEvent);
        // Example: if onStart comes first, the set is {LIFECYCLE_AWARE_ON_START} and nothing
        // fires. afterPropertiesSet makes two events, still with no launch. PLUGIN_ENABLED then
        // launches and, with all three present, also runs onLifecycleReady. If onPluginLaunched
        // throws, the flag stays false and the exception reaches the caller.
        if (!pluginLaunched && canPluginLaunch()) {
            onPluginLaunched();
            pluginLaunched = true;
        }
        if (isLifecycleReady()) {
            // No further plugin events are needed once ready, so the listener is removed before
            // the hook runs.
            unregisterListener();
            try {
                // Errors here are logged rather than rethrown, so a failing subclass hook does not
                // abort the event or start-up call that triggered it.
                onLifecycleReady();
            } catch (Exception e) {
                log.error("Unexpected error during launch", e);
            }
        }
    }

    /**
     * Callback method - invoked once the properties are set and the plugin is enabled.
     */
    protected void onPluginLaunched() {
        // to be overridden by the subtypes
    }

    /**
     * Callback method - invoked when all lifecycle events have occurred.
     */
    protected void onLifecycleReady() {
        // to be overridden by the subtypes
    }

}
