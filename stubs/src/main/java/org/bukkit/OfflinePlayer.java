// Stand-in for the Paper API's org.bukkit.OfflinePlayer: only what DirtBounties calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** Null for a player this server has never seen. */
    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();

    boolean isBanned();
}
