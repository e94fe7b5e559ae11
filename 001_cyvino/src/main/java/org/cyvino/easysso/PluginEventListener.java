/*
 * Reacts to this plugin being enabled, or to its license being changed or removed, by asking the
 * current state to re-check the licence. As a Spring bean it subscribes itself to the event
 * publisher and to the license event registry once it has been built, and it unsubscribes when it
 * is destroyed. Each handler first compares the event's plugin key with this plugin's own key,
 * because the publishers deliver events for every plugin. Only matching events reach the shared
 * checkLicense step.
 */
package org.cyvino.easysso;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ntlm.statemachine.StateManager;

/**
 * Handles plugin events.
 */
@Component
public class PluginEventListener implements InitializingBean, DisposableBean {
    private static final Logger log = Logger.getLogger(PluginEventListener.class);

    private final StateManager stateManager;
    private final EventPublisher eventPublisher;
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final ApplicationInfoService applicationInfoService;

    @Autowired
    public PluginEventListener(final StateManager stateManager, final EventPublisher eventPublisher, final PluginLicenseEventRegistry pluginLicenseEventRegistry, final ApplicationInfoService applicationInfoService) {
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.stateManager = stateManager;
        this.eventPublisher = eventPublisher;
        this.applicationInfoService = applicationInfoService;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration happens here rather than in the constructor, so no handler can fire before
        // all four final fields are assigned. Enable events arrive through the publisher and
        // license events through the license registry, so both registrations are required.
        eventPublisher.register(this);
        pluginLicenseEventRegistry.register(this);

    }

    @Override
    public void destroy() throws Exception {
        // Undoes both registrations made in afterPropertiesSet; each registry has to be
        // unregistered separately.
        eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
    }

    @com.atlassian.plugin.event.PluginEventListener
    public void onPluginEnabled(final PluginEnabledEvent event) throws IOException {
        // The key is compared by calling equals on this plugin's key, so an event carrying a null
        // key simply fails to match.
        if (applicationInfoService.getPluginKey().equals(event.getPlugin().getKey())) {
            if (log.isDebugEnabled())
                log.debug("EasySSO enabled");
            checkLicense(event);
        }
    }

    @EventListener
    public void handleEvent(final PluginLicenseChangeEvent pluginLicenseChangeEvent) {
        final String pluginKey = pluginLicenseChangeEvent.getPluginKey();
        if (applicationInfoService.getPluginKey().equals(pluginKey)) {
            checkLicense(pluginLicenseChangeEvent);
        }
    }

    @EventListener
    public void handleEvent(final PluginLicenseRemovedEvent pluginLicenseRemovedEvent) {
        final String pluginKey = pluginLicenseRemovedEvent.getPluginKey();
        if (applicationInfoService.getPluginKey().equals(pluginKey)) {
            checkLicense(pluginLicenseRemovedEvent);
        }
    }

    /**
     * Shared by all three handlers. The event is taken as Object only to print its class in the
     * debug log. The actual check goes to whatever state the StateManager currently holds, so its
     * outcome depends on that state.
     */
    private void checkLicense(final Object event) {
        if(log.isDebugEnabled())
            log.debug("License Check: " + event.getClass());
        stateManager.getCurrentState().checkCyviNoLicence();
    }
}
