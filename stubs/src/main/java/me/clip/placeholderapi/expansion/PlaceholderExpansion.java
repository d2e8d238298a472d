// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: only what DirtBounties uses.
package me.clip.placeholderapi.expansion;

import standin.StandInServer;

import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** Null means the placeholder is unknown and stays as typed. */
    public String onRequest(OfflinePlayer player, String params) {
        // An offline player gives null here; PlaceholderAPI instead calls onPlaceholderRequest
        // with a null player.
        return player instanceof Player online ? onPlaceholderRequest(online, params) : null;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        StandInServer server = StandInServer.current();
        if (server == null) {
            return false;
        }
        server.expansions().put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }
}
