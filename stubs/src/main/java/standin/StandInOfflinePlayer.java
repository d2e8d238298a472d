// Stand-in server: a player as the server remembers them, online or not (UUIDs as an offline-mode server makes them).
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

class StandInOfflinePlayer implements OfflinePlayer {
    final StandInServer server;
    private final UUID uuid;
    private final String typedName;

    /** typedName answers getName() while the server does not know the player; null when looked up by UUID. */
    StandInOfflinePlayer(StandInServer server, UUID uuid, String typedName) {
        this.server = server;
        this.uuid = uuid;
        this.typedName = typedName;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        String known = server.known.get(uuid);
        return known != null ? known : typedName;
    }

    @Override
    public boolean isOnline() {
        return server.online.containsKey(uuid);
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.known.containsKey(uuid);
    }

    @Override
    public boolean isBanned() {
        return server.banned.containsKey(uuid);
    }
}
