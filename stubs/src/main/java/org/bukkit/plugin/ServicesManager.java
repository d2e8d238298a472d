// Stand-in for the Paper API's org.bukkit.plugin.ServicesManager: only what DirtBounties calls.
package org.bukkit.plugin;

public interface ServicesManager {
    /** Null when nothing provides the service. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
