// Stand-in for the Paper API's org.bukkit.plugin.Plugin: only what DirtBounties calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
