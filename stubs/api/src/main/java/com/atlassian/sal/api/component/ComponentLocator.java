// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.component.ComponentLocator): static
// look-up of host components for code that cannot have them injected; only the members this
// plug-in calls. The statics delegate to the locator the host installs with setComponentLocator;
// until one is installed every look-up answers null.
package com.atlassian.sal.api.component;

public abstract class ComponentLocator {

    private static volatile ComponentLocator componentLocator;

    // Installs the locator that the static look-ups use (null removes it).
    protected static void setComponentLocator(ComponentLocator locator) {
        componentLocator = locator;
    }

    // The component of the given type, or null when there is none or no locator is installed.
    public static <T> T getComponent(Class<T> iface) {
        ComponentLocator locator = componentLocator;
        return locator == null ? null : locator.getComponentInternal(iface);
    }

    // The component of the given type under the given bean id, or null when there is none or no
    // locator is installed.
    public static <T> T getComponent(Class<T> iface, String componentKey) {
        ComponentLocator locator = componentLocator;
        return locator == null ? null : locator.getComponentInternal(iface, componentKey);
    }

    protected abstract <T> T getComponentInternal(Class<T> iface);

    protected abstract <T> T getComponentInternal(Class<T> iface, String componentKey);
}
