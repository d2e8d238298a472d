// Stand-in for the Paper API's org.bukkit.Bukkit: only what DirtBounties calls, backed by the stand-in server.
package org.bukkit;

import standin.StandInInventory;
import standin.StandInServer;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return server().pluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().scheduler();
    }

    public static ServicesManager getServicesManager() {
        return server().servicesManager();
    }

    public static Player getPlayerExact(String name) {
        return server().playerExact(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().onlinePlayers();
    }

    public static OfflinePlayer[] getOfflinePlayers() {
        return server().offlinePlayers();
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server().offlinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return server().offlinePlayer(uuid);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server().dispatch(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().console();
    }

    public static Logger getLogger() {
        // Configurations also load in unit tests that start no server; their errors go to the JDK's logger.
        StandInServer server = StandInServer.current();
        return server == null ? Logger.getLogger("Minecraft") : server.logger();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        // A chest menu is one to six rows of nine, as on a real server.
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new StandInInventory(owner, size, title);
    }

    private static StandInServer server() {
        StandInServer server = StandInServer.current();
        if (server == null) {
            throw new IllegalStateException("No stand-in server is running.");
        }
        return server;
    }
}
