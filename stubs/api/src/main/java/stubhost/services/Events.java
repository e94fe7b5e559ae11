// Part of the wiki-server stand-in: stands in for the host's event publisher
// (com.atlassian.event.api.EventPublisher) and the marketplace licence manager's event registry
// (com.atlassian.upm.api.license.PluginLicenseEventRegistry).
package stubhost.services;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The registered listeners of one event bus. An event goes, in the calling thread, to every
 * public method annotated with @EventListener or @PluginEventListener whose single parameter type
 * accepts the event's class. A listener's exception is logged and does not reach the publisher.
 */
abstract class Events {

    private static final Logger log = Logger.getLogger(Events.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public void register(Object listener) {
        if (listeners.stream().noneMatch(l -> l == listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.removeIf(l -> l == listener);
    }

    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if ((method.isAnnotationPresent(EventListener.class) || method.isAnnotationPresent(PluginEventListener.class))
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isAssignableFrom(event.getClass())) {
                    try {
                        // a public method of a non-public listener class is callable only this way
                        method.setAccessible(true);
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener " + method + " failed on " + event.getClass().getName(), e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Listener " + method + " cannot be called", e);
                    }
                }
            }
        }
    }

    /** The host's event publisher. */
    static final class Publisher extends Events implements EventPublisher {
    }

    /** The licence manager's registry: receives the licence events HostServices.publish hands it. */
    static final class LicenceRegistry extends Events implements PluginLicenseEventRegistry {
    }
}
