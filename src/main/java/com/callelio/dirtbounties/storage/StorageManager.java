/*
 * Loads and saves the plugin's four data sets (bounties, history, suspicious activity and a player
 * IP cache), each as a list of maps under one top-level key in its own YAML file. Each load reads
 * the list through read() and rebuilds records field by field with the text, number, uuid and list
 * helpers. Each save turns records into insertion-ordered maps with the same kebab-case keys and
 * hands them to write(), which replaces the file. Load and save must agree on key names, since a
 * missing key loads as null or 0 rather than failing. initialize() creates the data folder that
 * every save writes into.
 */
package com.callelio.dirtbounties.storage;

import com.callelio.dirtbounties.model.Bounty;
import com.callelio.dirtbounties.model.BountyContribution;
import com.callelio.dirtbounties.model.BountyHistoryRecord;
import com.callelio.dirtbounties.model.SuspiciousActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * YAML files in the data folder. Each file holds one list of plain maps: a list keeps its order
 * (history is newest-first), and free text such as IP addresses stays a value, never a path key
 * where its dots would split it. A missing file loads as empty.
 */
public final class StorageManager {
    private final JavaPlugin plugin;

    public StorageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Creates the folder and any missing parents; when it already exists this does nothing.
     */
    public void initialize() {
        plugin.getDataFolder().mkdirs();
    }

    /**
     * Keyed by target UUID, as BountyService holds them.
     */
    public Map<UUID, Bounty> loadBounties() {
        // A later entry with the same target UUID replaces an earlier one, so each target keeps
        // one bounty.
        Map<UUID, Bounty> bounties = new HashMap<>();
        for (Map<?, ?> map : read("bounties.yml", "bounties")) {
            List<BountyContribution> contributions = new ArrayList<>();
            // A bounty without a contributions list loads with an empty one.
            for (Object entry : list(map, "contributions")) {
                // Every contribution entry must be a map; any other value throws
                // ClassCastException and stops the whole load.
                Map<?, ?> contribution = (Map<?, ?>) entry;
                // Only a stored true makes a contribution anonymous; a missing or non-boolean
                // value reads as false.
                contributions.add(new BountyContribution(
                        uuid(contribution, "id"),
                        uuid(contribution, "placer-uuid"),
                        text(contribution, "placer-name"),
                        number(contribution, "amount").doubleValue(),
                        number(contribution, "fee").doubleValue(),
                        text(contribution, "reason"),
                        Boolean.TRUE.equals(contribution.get("anonymous")),
                        number(contribution, "created-at").longValue()
                ));
            }
            Bounty bounty = new Bounty(
                    uuid(map, "id"),
                    uuid(map, "target-uuid"),
                    text(map, "target-name"),
                    number(map, "amount").doubleValue(),
                    number(map, "created-at").longValue(),
                    number(map, "updated-at").longValue(),
                    number(map, "expires-at").longValue(),
                    contributions
            );
            // The key is the target UUID, so an entry without target-uuid is stored under a null
            // key.
            bounties.put(bounty.targetUuid(), bounty);
        }
        return bounties;
    }

    public void saveBounties(Collection<Bounty> bounties) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Bounty bounty : bounties) {
            List<Map<String, Object>> contributions = new ArrayList<>();
            for (BountyContribution contribution : bounty.contributions()) {
                Map<String, Object> map = new LinkedHashMap<>();
                // UUIDs are written as strings and parsed back by uuid(), so a null UUID stays
                // null through a round trip.
                map.put("id", string(contribution.id()));
                map.put("placer-uuid", string(contribution.placerUuid()));
                map.put("placer-name", contribution.placerName());
                map.put("amount", contribution.amount());
                map.put("fee", contribution.fee());
                map.put("reason", contribution.reason());
                map.put("anonymous", contribution.anonymous());
                map.put("created-at", contribution.createdAt());
                contributions.add(map);
            }
            // A LinkedHashMap keeps the keys in this order in the written file.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", string(bounty.id()));
            map.put("target-uuid", string(bounty.targetUuid()));
            map.put("target-name", bounty.targetName());
            map.put("amount", bounty.amount());
            map.put("created-at", bounty.createdAt());
            map.put("updated-at", bounty.updatedAt());
            map.put("expires-at", bounty.expiresAt());
            // Contributions are nested as a list of maps inside each bounty's map.
            map.put("contributions", contributions);
            list.add(map);
        }
        // The collection's iteration order becomes the order in the file.
        write("bounties.yml", "bounties", list);
    }

    public List<BountyHistoryRecord> loadHistory() {
        List<BountyHistoryRecord> records = new ArrayList<>();
        // Records keep the file's order; the list is not sorted here.
        for (Map<?, ?> map : read("history.yml", "history")) {
            records.add(new BountyHistoryRecord(
                    uuid(map, "id"),
                    text(map, "type"),
                    uuid(map, "target-uuid"),
                    text(map, "target-name"),
                    uuid(map, "actor-uuid"),
                    text(map, "actor-name"),
                    number(map, "amount").doubleValue(),
                    text(map, "note"),
                    number(map, "created-at").longValue()
            ));
        }
        return records;
    }

    /**
     * The list is written in the order given, so the caller's newest-first order is what the next
     * load returns.
     */
    public void saveHistory(List<BountyHistoryRecord> records) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (BountyHistoryRecord record : records) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", string(record.id()));
            map.put("type", record.type());
            map.put("target-uuid", string(record.targetUuid()));
            map.put("target-name", record.targetName());
            map.put("actor-uuid", string(record.actorUuid()));
            map.put("actor-name", record.actorName());
            map.put("amount", record.amount());
            map.put("note", record.note());
            map.put("created-at", record.createdAt());
            list.add(map);
        }
        write("history.yml", "history", list);
    }

    public List<SuspiciousActivity> loadSuspicious() {
        List<SuspiciousActivity> activities = new ArrayList<>();
        // Severity is stored as a whole number and read back through intValue.
        for (Map<?, ?> map : read("suspicious.yml", "suspicious")) {
            activities.add(new SuspiciousActivity(
                    uuid(map, "id"),
                    text(map, "type"),
                    uuid(map, "killer-uuid"),
                    text(map, "killer-name"),
                    uuid(map, "target-uuid"),
                    text(map, "target-name"),
                    text(map, "details"),
                    number(map, "severity").intValue(),
                    number(map, "created-at").longValue()
            ));
        }
        return activities;
    }

    public void saveSuspicious(List<SuspiciousActivity> activities) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (SuspiciousActivity activity : activities) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", string(activity.id()));
            map.put("type", activity.type());
            map.put("killer-uuid", string(activity.killerUuid()));
            map.put("killer-name", activity.killerName());
            map.put("target-uuid", string(activity.targetUuid()));
            map.put("target-name", activity.targetName());
            map.put("details", activity.details());
            map.put("severity", activity.severity());
            map.put("created-at", activity.createdAt());
            list.add(map);
        }
        write("suspicious.yml", "suspicious", list);
    }

    /**
     * The UUID is stored as a value in each map, not as a path key, and becomes the map key again
     * here.
     */
    public Map<UUID, PlayerCacheData> loadPlayerCache() {
        Map<UUID, PlayerCacheData> players = new HashMap<>();
        for (Map<?, ?> map : read("players.yml", "players")) {
            Set<String> knownIps = new LinkedHashSet<>();
            // Each stored address is turned into text; the LinkedHashSet drops duplicates and
            // keeps first-seen order.
            list(map, "known-ips").forEach(ip -> knownIps.add(String.valueOf(ip)));
            players.put(uuid(map, "uuid"), new PlayerCacheData(text(map, "name"), text(map, "last-ip"), knownIps, number(map, "last-seen").longValue()));
        }
        return players;
    }

    public void savePlayerCache(Map<UUID, PlayerCacheData> players) {
        List<Map<String, Object>> list = new ArrayList<>();
        players.forEach((uuid, data) -> {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uuid", string(uuid));
            map.put("name", data.name());
            map.put("last-ip", data.lastIp());
            // The set is copied into a list, since each field is written out as a YAML list.
            map.put("known-ips", new ArrayList<>(data.knownIps()));
            map.put("last-seen", data.lastSeen());
            list.add(map);
        });
        write("players.yml", "players", list);
    }

    /**
     * A missing file loads as an empty configuration, so getList returns the default empty list
     * and the load yields nothing.
     */
    private List<Map<?, ?>> read(String fileName, String path) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), fileName));
        List<Map<?, ?>> maps = new ArrayList<>();
        for (Object entry : yaml.getList(path, List.of())) {
            // Each list entry must be a map; any other value throws ClassCastException.
            maps.add((Map<?, ?>) entry);
        }
        return maps;
    }

    /**
     * The whole file is rewritten each time. A failure is logged so that the caller's state change
     * (a claim, a placement) still completes; the next save tries again.
     */
    private void write(String fileName, String path, List<Map<String, Object>> list) {
        // A fresh configuration, so nothing from the previous file content survives the write.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(path, list);
        try {
            yaml.save(new File(plugin.getDataFolder(), fileName));
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + fileName, ex);
        }
    }

    /**
     * Any missing or non-list value reads as an empty list.
     */
    private static List<?> list(Map<?, ?> map, String key) {
        return map.get(key) instanceof List<?> list ? list : List.of();
    }

    /**
     * Non-text values are turned into text, so a number 5 stored under a name key reads as "5".
     */
    private static String text(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * SnakeYAML reads small whole numbers as Integer and large ones as Long, so every number goes
     * through Number. A missing number reads as 0.
     */
    private static Number number(Map<?, ?> map, String key) {
        // A millisecond timestamp above 2147483647 is read as Long, while a stored amount such as
        // 250.0 is read as Double; all three convert through Number.
        return map.get(key) instanceof Number number ? number : 0;
    }

    /**
     * Null stays null both ways: the console acts with no UUID.
     */
    private static UUID uuid(Map<?, ?> map, String key) {
        // A present but malformed value makes UUID.fromString throw IllegalArgumentException and
        // stops the load.
        String value = text(map, key);
        return value == null ? null : UUID.fromString(value);
    }

    private static String string(UUID uuid) {
        return uuid == null ? null : uuid.toString();
    }

    /**
     * knownIps is a set so each address is kept once; lastIp and lastSeen hold the newest values.
     */
    public record PlayerCacheData(String name, String lastIp, Set<String> knownIps, long lastSeen) {
    }
}
