/*
 * Holds the bounty history and suspicious-activity logs in memory and persists both through
 * StorageManager. load replaces both lists from storage, and record and suspicious insert new
 * entries. When the config asks for it, either insert also writes its list to disk straight away;
 * otherwise save writes both. After each load or insert, prune drops entries older than the
 * configured age and trims each list to its size cap. The claim queries filter for type "CLAIMED",
 * ignoring case, and feed the cooldown and pair-limit checks in AntiAbuseService.
 */
package com.callelio.dirtbounties.service;

import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.model.BountyHistoryRecord;
import com.callelio.dirtbounties.model.SuspiciousActivity;
import com.callelio.dirtbounties.storage.StorageManager;
import com.callelio.dirtbounties.util.TimeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public final class HistoryService {
    private final ConfigService configService;
    private final StorageManager storageManager;
    private final List<BountyHistoryRecord> records = new ArrayList<>();
    private final List<SuspiciousActivity> suspicious = new ArrayList<>();

    public HistoryService(ConfigService configService, StorageManager storageManager) {
        this.configService = configService;
        this.storageManager = storageManager;
    }

    /**
     * Clears first so a reload replaces the lists rather than appending duplicates.
     */
    public void load() {
        records.clear();
        suspicious.clear();
        records.addAll(storageManager.loadHistory());
        suspicious.addAll(storageManager.loadSuspicious());
        prune();
    }

    public void save() {
        storageManager.saveHistory(records);
        storageManager.saveSuspicious(suspicious);
    }

    public void record(String type, UUID targetUuid, String targetName, UUID actorUuid, String actorName, double amount, String note) {
        if (!configService.main().getBoolean("history.enabled", true)) {
            return;
        }
        // New records go to index 0, so entries added at run time sit newest first and trim, which
        // removes from the end, drops the oldest of them. With history disabled, nothing is
        // recorded, which also means the claim queries below see no new claims.
        records.add(0, new BountyHistoryRecord(UUID.randomUUID(), type, targetUuid, targetName, actorUuid, actorName, amount, note, System.currentTimeMillis()));
        prune();
        if (configService.main().getBoolean("storage.write-history-to-disk-immediately", true)) {
            storageManager.saveHistory(records);
        }
    }

    /**
     * A null player is stored with a null UUID and the name "Unknown"; a player with no name is
     * stored under its UUID string.
     */
    public void suspicious(String type, OfflinePlayer killer, OfflinePlayer target, String details, int severity) {
        suspicious.add(0, new SuspiciousActivity(
                UUID.randomUUID(),
                type,
                killer == null ? null : killer.getUniqueId(),
                killer == null ? "Unknown" : safeName(killer),
                target == null ? null : target.getUniqueId(),
                target == null ? "Unknown" : safeName(target),
                details,
                severity,
                System.currentTimeMillis()
        ));
        prune();
        if (configService.main().getBoolean("storage.write-history-to-disk-immediately", true)) {
            storageManager.saveSuspicious(suspicious);
        }
    }

    public List<BountyHistoryRecord> forPlayer(UUID uuid, int limit) {
        // Sorting by createdAt, not list position, keeps the order right even when loaded records
        // are not newest first. A player matches as either target or actor, and a limit below zero
        // makes the stream throw.
        return records.stream()
                .filter(record -> uuid.equals(record.targetUuid()) || uuid.equals(record.actorUuid()))
                .sorted(Comparator.comparingLong(BountyHistoryRecord::createdAt).reversed())
                .limit(limit)
                .toList();
    }

    public List<BountyHistoryRecord> recent(int limit) {
        return records.stream()
                .sorted(Comparator.comparingLong(BountyHistoryRecord::createdAt).reversed())
                .limit(limit)
                .toList();
    }

    public List<SuspiciousActivity> suspiciousRecent(int limit) {
        return suspicious.stream()
                .sorted(Comparator.comparingLong(SuspiciousActivity::createdAt).reversed())
                .limit(limit)
                .toList();
    }

    /**
     * since is inclusive: a claim made exactly at since is counted.
     */
    public int claimCount(UUID killer, UUID target, long since) {
        int count = 0;
        for (BountyHistoryRecord record : records) {
            if ("CLAIMED".equalsIgnoreCase(record.type())
                    && killer.equals(record.actorUuid())
                    && target.equals(record.targetUuid())
                    && record.createdAt() >= since) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns 0 when the killer has no claims, which callers read as "never claimed".
     */
    public long lastClaimByKiller(UUID killer) {
        return records.stream()
                .filter(record -> "CLAIMED".equalsIgnoreCase(record.type()) && killer.equals(record.actorUuid()))
                .mapToLong(BountyHistoryRecord::createdAt)
                .max()
                .orElse(0L);
    }

    public long lastClaimOnTarget(UUID target) {
        return records.stream()
                .filter(record -> "CLAIMED".equalsIgnoreCase(record.type()) && target.equals(record.targetUuid()))
                .mapToLong(BountyHistoryRecord::createdAt)
                .max()
                .orElse(0L);
    }

    public long lastPairClaim(UUID killer, UUID target) {
        return records.stream()
                .filter(record -> "CLAIMED".equalsIgnoreCase(record.type()) && killer.equals(record.actorUuid()) && target.equals(record.targetUuid()))
                .mapToLong(BountyHistoryRecord::createdAt)
                .max()
                .orElse(0L);
    }

    public long claimedCountBy(UUID killer) {
        return records.stream()
                .filter(record -> "CLAIMED".equalsIgnoreCase(record.type()) && killer.equals(record.actorUuid()))
                .count();
    }

    private void prune() {
        // The default age is 7776000000 ms; a value of zero or less skips age pruning, so only the
        // size caps apply.
        long olderThan = TimeUtil.parseMillis(configService.main().getString("history.prune-older-than"), 7776000000L);
        if (olderThan > 0) {
            long cutoff = System.currentTimeMillis() - olderThan;
            records.removeIf(record -> record.createdAt() < cutoff);
            suspicious.removeIf(record -> record.createdAt() < cutoff);
        }
        int maxRecords = configService.main().getInt("history.max-records", 2000);
        trim(records, maxRecords);
        // The suspicious list has its own cap, 500 by default, separate from max-records.
        int maxSuspicious = configService.main().getInt("anti-abuse.suspicious-history-limit", 500);
        trim(suspicious, maxSuspicious);
    }

    private <T> void trim(List<T> list, int max) {
        // A cap of zero or less empties the list entirely instead of turning trimming off.
        if (max <= 0) {
            list.clear();
            return;
        }
        while (list.size() > max) {
            list.remove(list.size() - 1);
        }
    }

    private String safeName(OfflinePlayer player) {
        return player.getName() == null ? player.getUniqueId().toString() : player.getName();
    }
}
