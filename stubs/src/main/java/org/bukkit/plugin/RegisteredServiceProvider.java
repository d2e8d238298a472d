// Stand-in for the Paper API's org.bukkit.plugin.RegisteredServiceProvider: only what DirtBounties calls.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
