// Stand-in for the Paper API's org.bukkit.entity.Player: only what DirtBounties calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    World getWorld();

    GameMode getGameMode();

    InetSocketAddress getAddress();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Null when the player was not killed by a player. */
    Player getKiller();
}
