/*
 * Keeps a running tally of damage, hits and first and last hit time for each attacker-victim pair,
 * and checks whether a kill had enough recent combat behind it to count. record adds hits.
 * meetsRequirement reads a pair's tally against configured thresholds. Both calls first prune
 * every pair whose last hit is older than the combat window, so the map only holds fights still
 * within it.
 */
package com.callelio.dirtbounties.service;

import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.util.TimeUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class CombatTracker {
    private final ConfigService configService;
    /**
     * Keyed by "attacker:victim", so each direction of a fight is tracked on its own.
     */
    private final Map<String, CombatRecord> records = new HashMap<>();

    public CombatTracker(ConfigService configService) {
        this.configService = configService;
    }

    public void record(Player attacker, Player victim, double damage) {
        // Self-damage is ignored so a player cannot build up a record against themselves.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        long now = System.currentTimeMillis();
        String key = key(attacker.getUniqueId(), victim.getUniqueId());
        // Prunes every pair, not just this one, so the map holds only pairs active within the
        // window. Each hit costs time linear in the number of tracked pairs. It runs before this
        // hit is added, so a fight that went quiet past the window starts over.
        cleanup(now);
        CombatRecord record = records.computeIfAbsent(key, ignored -> new CombatRecord(now));
        record.lastAt(now);
        // Negative damage is clamped to zero, so it can add a hit but never lower the total.
        record.damage(record.damage() + Math.max(0.0D, damage));
        record.hits(record.hits() + 1);
    }

    public boolean meetsRequirement(Player attacker, Player victim) {
        if (!configService.main().getBoolean("claim-rules.combat.enabled", true)) {
            // With the combat rule off, every kill qualifies, even with no recorded hits.
            return true;
        }
        long now = System.currentTimeMillis();
        cleanup(now);
        CombatRecord record = records.get(key(attacker.getUniqueId(), victim.getUniqueId()));
        if (record == null) {
            // No record means no hits inside the window, or none at all, so the kill does not
            // qualify.
            return false;
        }

        long window = TimeUtil.parseMillis(configService.main().getString("claim-rules.combat.window"), 30000);
        if (now - record.lastAt() > window) {
            return false;
        }

        double minDamage = configService.main().getDouble("claim-rules.combat.min-damage", 4.0D);
        int minHits = configService.main().getInt("claim-rules.combat.min-hits", 1);
        long minDuration = TimeUtil.parseMillis(configService.main().getString("claim-rules.combat.min-combat-duration"), 0L);

        // All three thresholds must hold, with defaults of 4.0 damage, 1 hit and 0 ms duration.
        // Hits at t=0 and t=5000 with a 3000 ms minimum give 5000 - 0 >= 3000, which passes; a
        // single hit always has a duration of 0.
        return record.damage() >= minDamage
                && record.hits() >= minHits
                && record.lastAt() - record.firstAt() >= minDuration;
    }

    public void clear() {
        records.clear();
    }

    private void cleanup(long now) {
        // The window is read from config on each call, so a reload takes effect at the next hit or
        // check, with 30000 passed as the fallback.
        long window = TimeUtil.parseMillis(configService.main().getString("claim-rules.combat.window"), 30000);
        Iterator<Map.Entry<String, CombatRecord>> iterator = records.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue().lastAt() > window) {
                iterator.remove();
            }
        }
    }

    private String key(UUID attacker, UUID victim) {
        return attacker + ":" + victim;
    }

    /**
     * Mutable tally for one pair. firstAt is fixed when the pair is first seen in the window, and
     * lastAt moves forward with each hit.
     */
    private static final class CombatRecord {
        private final long firstAt;
        private long lastAt;
        private double damage;
        private int hits;

        private CombatRecord(long firstAt) {
            this.firstAt = firstAt;
            this.lastAt = firstAt;
        }

        public long firstAt() {
            return this.firstAt;
        }

        public long lastAt() {
            return this.lastAt;
        }

        public void lastAt(long lastAt) {
            this.lastAt = lastAt;
        }

        public double damage() {
            return this.damage;
        }

        public void damage(double damage) {
            this.damage = damage;
        }

        public int hits() {
            return this.hits;
        }

        public void hits(int hits) {
            this.hits = hits;
        }
    }
}
