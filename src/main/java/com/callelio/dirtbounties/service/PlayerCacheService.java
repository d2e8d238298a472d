/*
 * Keeps each player's last known name, last IP, every IP seen and last-seen time, keyed by UUID,
 * so other code can compare two players' connections and find names for offline UUIDs. load
 * replaces the cache from StorageManager. update refreshes an entry on each call and adds to it as
 * players are seen, and save writes the whole cache back unless saving is turned off in config.
 * The IP checks compare cached entries only, so they return false for a player never loaded or
 * updated.
 */
package com.callelio.dirtbounties.service;

import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.storage.StorageManager;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class PlayerCacheService {
    private final ConfigService configService;
    private final StorageManager storageManager;
    private final Map<UUID, CacheEntry> cache = new HashMap<>();

    public PlayerCacheService(ConfigService configService, StorageManager storageManager) {
        this.configService = configService;
        this.storageManager = storageManager;
    }

    public void load() {
        cache.clear();
        // Known IPs are copied into a new HashSet so update can add to them later.
        storageManager.loadPlayerCache().forEach((uuid, data) -> cache.put(uuid, new CacheEntry(
                data.name(),
                data.lastIp(),
                new HashSet<>(data.knownIps()),
                data.lastSeen()
        )));
    }

    public void save() {
        // With the IP cache save off, entries still build up in memory but are never written.
        if (!configService.main().getBoolean("storage.save-player-ip-cache", true)) {
            return;
        }
        Map<UUID, StorageManager.PlayerCacheData> data = new HashMap<>();
        cache.forEach((uuid, entry) -> data.put(uuid, new StorageManager.PlayerCacheData(entry.name(), entry.lastIp(), entry.knownIps(), entry.lastSeen())));
        storageManager.savePlayerCache(data);
    }

    public void update(Player player) {
        String ip = ip(player);
        // A first-seen player starts with a blank last IP and no known IPs; the name and time are
        // then set below either way.
        CacheEntry entry = cache.computeIfAbsent(player.getUniqueId(), ignored -> new CacheEntry(player.getName(), "", new HashSet<>(), 0L));
        entry.name(player.getName());
        entry.lastSeen(System.currentTimeMillis());
        // An IP that cannot be resolved comes back blank and is not stored, so it never counts as
        // a match in the checks below.
        if (!ip.isBlank()) {
            entry.lastIp(ip);
            // The set holds every distinct IP ever seen for the player, so it only grows while the
            // server runs.
            entry.knownIps().add(ip);
        }
    }

    public boolean sameLastIp(UUID first, UUID second) {
        CacheEntry left = cache.get(first);
        CacheEntry right = cache.get(second);
        // Two players with blank last IPs do not count as a match; both must have a cached,
        // non-blank, equal last IP.
        return left != null && right != null && !left.lastIp().isBlank() && left.lastIp().equals(right.lastIp());
    }

    public boolean sharedKnownIp(UUID first, UUID second) {
        CacheEntry left = cache.get(first);
        CacheEntry right = cache.get(second);
        if (left == null || right == null) {
            return false;
        }
        for (String ip : left.knownIps()) {
            // True if any one non-blank IP appears in both sets, even if neither player uses it
            // now.
            if (!ip.isBlank() && right.knownIps().contains(ip)) {
                return true;
            }
        }
        return false;
    }

    public String cachedName(UUID uuid, String fallback) {
        CacheEntry entry = cache.get(uuid);
        // Falls back when the UUID is not cached or its stored name is blank.
        return entry == null || entry.name().isBlank() ? fallback : entry.name();
    }

    private String ip(Player player) {
        InetSocketAddress address = player.getAddress();
        if (address != null && address.getAddress() != null) {
            // Text form of the address only, without the port.
            return address.getAddress().getHostAddress();
        }
        return "";
    }

    /**
     * Mutable cache entry: a null lastIp is stored as "" so the blank checks above never meet
     * null. The knownIps set is returned as is, so adding to it changes the entry itself.
     */
    private static final class CacheEntry {
        private String name;
        private String lastIp;
        private final Set<String> knownIps;
        private long lastSeen;

        private CacheEntry(String name, String lastIp, Set<String> knownIps, long lastSeen) {
            this.name = name;
            this.lastIp = lastIp == null ? "" : lastIp;
            this.knownIps = knownIps;
            this.lastSeen = lastSeen;
        }

        public String name() {
            return this.name;
        }

        public void name(String name) {
            this.name = name;
        }

        public String lastIp() {
            return this.lastIp;
        }

        public void lastIp(String lastIp) {
            this.lastIp = lastIp;
        }

        public Set<String> knownIps() {
            return this.knownIps;
        }

        public long lastSeen() {
            return this.lastSeen;
        }

        public void lastSeen(long lastSeen) {
            this.lastSeen = lastSeen;
        }
    }
}
