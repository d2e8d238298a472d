// Stand-in for the Paper API's org.bukkit.scheduler.BukkitTask: DirtBounties only keeps it.
package org.bukkit.scheduler;

public interface BukkitTask {
}
