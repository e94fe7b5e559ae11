// Stand-in for the wiki server's container access (com.atlassian.spring.container.ContainerManager):
// static look-up of host components by bean id; only the members this plug-in calls. The static
// delegates to the container the host installs with setContainerManager; until one is installed
// every look-up answers null.
package com.atlassian.spring.container;

public abstract class ContainerManager {

    private static volatile ContainerManager containerManager;

    // Installs the container that the static look-up uses (null removes it).
    protected static void setContainerManager(ContainerManager manager) {
        containerManager = manager;
    }

    // The component with the given bean id, or null when there is none or no container is
    // installed.
    public static Object getComponent(String key) {
        ContainerManager manager = containerManager;
        return manager == null ? null : manager.getComponentInternal(key);
    }

    protected abstract Object getComponentInternal(String key);
}
