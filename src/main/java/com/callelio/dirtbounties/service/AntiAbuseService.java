/*
 * Decides whether a killer may claim a bounty on a target by checking, in order, the killer
 * cooldown, the target cooldown, the killer-target pair cooldown and a cap on pair claims within a
 * time window. The first check that fails returns a denial. Each cooldown uses the later of two
 * timestamps: one kept in memory by recordClaim, and one from the HistoryService claim records.
 * Callers should run validate before paying out and recordClaim after, so a repeat claim is
 * blocked even before history holds it; clear drops only the in-memory times.
 */
package com.callelio.dirtbounties.service;

import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.model.ClaimValidation;
import com.callelio.dirtbounties.util.TimeUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class AntiAbuseService {
    private final ConfigService configService;
    private final HistoryService historyService;
    /**
     * Last claim time per killer, per target and per "killer:target" pair, in epoch millis, filled
     * only by recordClaim.
     */
    private final Map<UUID, Long> runtimeKillerClaims = new HashMap<>();
    private final Map<UUID, Long> runtimeTargetClaims = new HashMap<>();
    private final Map<String, Long> runtimePairClaims = new HashMap<>();

    public AntiAbuseService(ConfigService configService, HistoryService historyService) {
        this.configService = configService;
        this.historyService = historyService;
    }

    public ClaimValidation validate(Player killer, Player target) {
        // With anti-abuse switched off, or a killer holding the bypass permission, every check is
        // skipped, including the pair limit.
        if (!configService.main().getBoolean("anti-abuse.enabled", true)) {
            return ClaimValidation.allow();
        }
        if (killer.hasPermission("dirtbounties.bypass.cooldowns")) {
            return ClaimValidation.allow();
        }

        long now = System.currentTimeMillis();
        long killerCooldown = TimeUtil.parseMillis(configService.main().getString("anti-abuse.killer-claim-cooldown"), 120000);
        long targetCooldown = TimeUtil.parseMillis(configService.main().getString("anti-abuse.target-claim-cooldown"), 120000);
        long pairCooldown = TimeUtil.parseMillis(configService.main().getString("anti-abuse.killer-target-pair-cooldown"), 43200000);

        // A killer with no claim on record gets 0 from both sources, so now - 0 exceeds any
        // cooldown and the check passes. With a 120000 ms cooldown and a last claim 60000 ms ago,
        // 60000 < 120000 and the claim is denied.
        long lastKiller = Math.max(runtimeKillerClaims.getOrDefault(killer.getUniqueId(), 0L), historyService.lastClaimByKiller(killer.getUniqueId()));
        // A cooldown of zero or less turns that check off.
        if (killerCooldown > 0 && now - lastKiller < killerCooldown) {
            return ClaimValidation.denied("claim-denied.cooldown", "Killer claim cooldown");
        }

        long lastTarget = Math.max(runtimeTargetClaims.getOrDefault(target.getUniqueId(), 0L), historyService.lastClaimOnTarget(target.getUniqueId()));
        if (targetCooldown > 0 && now - lastTarget < targetCooldown) {
            return ClaimValidation.denied("claim-denied.cooldown", "Target claim cooldown");
        }

        String pair = pair(killer.getUniqueId(), target.getUniqueId());
        long lastPair = Math.max(runtimePairClaims.getOrDefault(pair, 0L), historyService.lastPairClaim(killer.getUniqueId(), target.getUniqueId()));
        if (pairCooldown > 0 && now - lastPair < pairCooldown) {
            return ClaimValidation.denied("claim-denied.cooldown", "Killer-target pair cooldown");
        }

        // Only history records are counted here, not the runtime maps. With the defaults of a
        // 604800000 ms window and max 2, two CLAIMED records for this pair since now - window deny
        // the claim, and a max of zero or less turns the limit off.
        long window = TimeUtil.parseMillis(configService.main().getString("anti-abuse.pair-window"), 604800000);
        int max = configService.main().getInt("anti-abuse.max-pair-claims-in-window", 2);
        if (max > 0 && historyService.claimCount(killer.getUniqueId(), target.getUniqueId(), now - window) >= max) {
            return ClaimValidation.denied("claim-denied.pair-limit", "Killer-target pair claim limit");
        }
        return ClaimValidation.allow();
    }

    public void recordClaim(Player killer, Player target) {
        long now = System.currentTimeMillis();
        runtimeKillerClaims.put(killer.getUniqueId(), now);
        runtimeTargetClaims.put(target.getUniqueId(), now);
        runtimePairClaims.put(pair(killer.getUniqueId(), target.getUniqueId()), now);
    }

    public void clear() {
        runtimeKillerClaims.clear();
        runtimeTargetClaims.clear();
        runtimePairClaims.clear();
    }

    /**
     * Order matters: killer first, then target, so A killing B and B killing A have separate keys.
     */
    private String pair(UUID killer, UUID target) {
        return killer + ":" + target;
    }
}
