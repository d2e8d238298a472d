// Stand-in for the Paper API's org.bukkit.Sound: DirtBounties only looks sounds up and plays them.
package org.bukkit;

public interface Sound {
}
