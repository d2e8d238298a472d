// Stand-in for the Paper API's org.bukkit.World: only what DirtBounties calls.
package org.bukkit;

public interface World {
    String getName();
}
