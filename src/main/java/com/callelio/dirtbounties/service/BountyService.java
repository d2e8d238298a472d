/*
 * Keeps the server's active bounties in an in-memory map keyed by target UUID and drives their
 * whole lifecycle: player placement and increases, admin set, remove and clear, timed expiry, and
 * payout when a player kills a target. Each mutating path changes the map first, then calls save()
 * to persist the whole collection, and only then records history, sends messages and notifies
 * webhooks. Placement checks permission, target, economy, amount bounds, cooldown, reason and
 * funds before any money is withdrawn, while claims pass through validateClaim before any deposit.
 * Removal and expiry refund contributors through refundContributions, scaled by a configured
 * percent. The map starts empty, so load() must run before queries, and every setting is read from
 * configuration at call time.
 */
package com.callelio.dirtbounties.service;

import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.economy.EconomyService;
import com.callelio.dirtbounties.model.Bounty;
import com.callelio.dirtbounties.model.BountyContribution;
import com.callelio.dirtbounties.model.ClaimValidation;
import com.callelio.dirtbounties.storage.StorageManager;
import com.callelio.dirtbounties.util.NumberUtil;
import com.callelio.dirtbounties.util.TimeUtil;
import com.callelio.dirtbounties.webhook.WebhookService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class BountyService {
    /**
     * Accepts 3 to 16 letters, digits or underscores; resolveTarget returns null for anything else
     * before doing any lookup.
     */
    private static final Pattern VALID_PLAYER_NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");

    private final JavaPlugin plugin;
    private final ConfigService configService;
    private final MessageService messages;
    private final EconomyService economy;
    private final StorageManager storage;
    private final HistoryService history;
    private final PlayerCacheService playerCache;
    private final CombatTracker combatTracker;
    private final AntiAbuseService antiAbuse;
    private final WebhookService webhooks;
    /**
     * Holds one bounty per target UUID; placing on a target that already has one adds a
     * contribution to that same Bounty instead of creating a second entry.
     */
    private final Map<UUID, Bounty> bounties = new HashMap<>();
    /**
     * Last successful placement time in epoch millis per placer UUID; it lives only in memory, is
     * never passed to storage, and is emptied by clearRuntimeState.
     */
    private final Map<UUID, Long> placementCooldowns = new HashMap<>();

    public BountyService(JavaPlugin plugin, ConfigService configService, MessageService messages, EconomyService economy, StorageManager storage, HistoryService history, PlayerCacheService playerCache, CombatTracker combatTracker, AntiAbuseService antiAbuse, WebhookService webhooks) {
        this.plugin = plugin;
        this.configService = configService;
        this.messages = messages;
        this.economy = economy;
        this.storage = storage;
        this.history = history;
        this.playerCache = playerCache;
        this.combatTracker = combatTracker;
        this.antiAbuse = antiAbuse;
        this.webhooks = webhooks;
    }

    /**
     * Replaces the map contents with what storage returns instead of merging, so anything in
     * memory but not in storage is dropped.
     */
    public void load() {
        bounties.clear();
        bounties.putAll(storage.loadBounties());
    }

    /**
     * Writes every current bounty in one call; each mutating method calls this straight after
     * changing the map so storage follows the map.
     */
    public void save() {
        storage.saveBounties(bounties.values());
    }

    /**
     * Empties both maps without saving, so call save() first if the current bounties must survive.
     */
    public void clearRuntimeState() {
        placementCooldowns.clear();
        bounties.clear();
    }

    public Optional<Bounty> bounty(UUID targetUuid) {
        return Optional.ofNullable(bounties.get(targetUuid));
    }

    public Collection<Bounty> activeBounties() {
        // Returns a snapshot copy, so callers cannot change the map and later placements or
        // removals do not show up in it.
        return List.copyOf(bounties.values());
    }

    /**
     * Highest amount first, with ties broken by the newest updatedAt; for two bounties of 500
     * updated at 10 and 20, the one at 20 comes first.
     */
    public List<Bounty> activeSorted() {
        return bounties.values().stream()
                .sorted(Comparator
                        .comparingDouble(Bounty::amount).reversed()
                        .thenComparing(Bounty::updatedAt, Comparator.reverseOrder()))
                .toList();
    }

    /**
     * Takes the first entries of the sorted list; a negative limit makes Stream.limit throw
     * IllegalArgumentException.
     */
    public List<Bounty> topBounties(int limit) {
        return activeSorted().stream().limit(limit).toList();
    }

    public double totalActiveValue() {
        return bounties.values().stream().mapToDouble(Bounty::amount).sum();
    }

    /**
     * Tries an exact online name, then a case-insensitive online match, then a case-insensitive
     * match among known offline players, and only when allow-never-joined-targets is on falls back
     * to a name-only OfflinePlayer. The offline scan grows with the number of players who have
     * joined.
     */
    public OfflinePlayer resolveTarget(String name) {
        if (name == null || !VALID_PLAYER_NAME.matcher(name).matches()) {
            return null;
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(name)) {
                return offline;
            }
        }
        if (configService.main().getBoolean("bounties.allow-never-joined-targets", false)) {
            return Bukkit.getOfflinePlayer(name);
        }
        return null;
    }

    /**
     * increaseOnly picks the add permission and add fee settings, and it also requires an existing
     * bounty. Every check that can fail runs before economy.withdraw, so a false return before the
     * withdrawal leaves the placer's balance unchanged.
     */
    public boolean placeBounty(Player placer, OfflinePlayer target, double requestedAmount, String reason, boolean anonymous, boolean increaseOnly) {
        String permission = increaseOnly ? "dirtbounties.add" : "dirtbounties.place";
        if (!placer.hasPermission(permission)) {
            messages.send(placer, "no-permission");
            return false;
        }
        if (!validateTargetForPlacement(placer, target)) {
            return false;
        }
        if (!economy.isReady()) {
            messages.send(placer, "economy-missing");
            return false;
        }

        // The amount is normalised with clampMoney first, so the min and max checks and everything
        // after them see the same value.
        requestedAmount = NumberUtil.clampMoney(requestedAmount);
        double min = configService.main().getDouble("bounties.min-amount", 100.0);
        double max = configService.main().getDouble("bounties.max-amount", 1_000_000.0);
        if (requestedAmount < min) {
            messages.send(placer, "amount-too-low", Map.of("min", economy.format(min)));
            return false;
        }
        if (requestedAmount > max) {
            messages.send(placer, "amount-too-high", Map.of("max", economy.format(max)));
            return false;
        }

        // Falls back to 30 000 ms. A placer with no entry gets 0 as last placement, so their first
        // placement always passes; with a 30 s cooldown and a placement 10 s ago, the message
        // shows the remaining 20 s.
        long cooldown = TimeUtil.parseMillis(configService.main().getString("bounties.placement-cooldown"), 30_000L);
        long lastPlacement = placementCooldowns.getOrDefault(placer.getUniqueId(), 0L);
        if (cooldown > 0 && !placer.hasPermission("dirtbounties.bypass.cooldowns") && System.currentTimeMillis() - lastPlacement < cooldown) {
            messages.send(placer, "cooldown", Map.of("time", TimeUtil.formatDuration(cooldown - (System.currentTimeMillis() - lastPlacement))));
            return false;
        }

        // cleanReason returns null only when the reason is too long, and it has already messaged
        // the player by then.
        reason = cleanReason(placer, reason);
        if (reason == null) {
            return false;
        }
        anonymous = sanitizeAnonymous(placer, anonymous);

        Bounty existing = bounties.get(target.getUniqueId());
        if (increaseOnly && existing == null) {
            messages.send(placer, "bounty-not-found", Map.of("target", safeName(target)));
            return false;
        }
        // With stacking turned off, any existing bounty blocks further placement, and this is
        // reported with the exceed-max message.
        if (existing != null && !configService.main().getBoolean("bounties.stack-existing", true)) {
            messages.send(placer, "amount-would-exceed-max", Map.of("max", economy.format(max)));
            return false;
        }

        Fee fee = calculateFee(requestedAmount, increaseOnly);
        double previousTotal = existing == null ? 0.0 : existing.amount();
        // The maximum caps the running total, not just this contribution: an existing 900 000 plus
        // a new 150 000 against a 1 000 000 max is rejected.
        if (previousTotal + fee.bountyAmount() > max) {
            messages.send(placer, "amount-would-exceed-max", Map.of("max", economy.format(max)));
            return false;
        }

        // Keeps the configured floor on the placer's balance; the withdrawal can still fail
        // afterwards, and that case is handled next.
        double minimumBalanceAfter = configService.main().getDouble("economy.minimum-balance-after-withdraw", 0.0);
        if (economy.balance(placer) - fee.totalCost() < minimumBalanceAfter) {
            messages.send(placer, "not-enough-money", Map.of("cost", economy.format(fee.totalCost())));
            return false;
        }

        var withdraw = economy.withdraw(placer, fee.totalCost());
        if (!withdraw.success()) {
            messages.send(placer, "not-enough-money", Map.of("cost", economy.format(fee.totalCost())));
            return false;
        }

        long now = System.currentTimeMillis();
        String targetName = safeName(target);
        // A new bounty starts at 0.0 with no contributions and gets its expiry from
        // defaultExpiresAt; an existing one keeps its original expiry.
        Bounty bounty = existing == null
                ? new Bounty(UUID.randomUUID(), target.getUniqueId(), targetName, 0.0, now, now, defaultExpiresAt(now), List.of())
                : existing;
        // Refreshes the stored name so a renamed target shows under the current name.
        bounty.targetName(targetName);
        bounty.addContribution(new BountyContribution(UUID.randomUUID(), placer.getUniqueId(), placer.getName(), fee.bountyAmount(), fee.feeAmount(), reason, anonymous, now));
        bounties.put(target.getUniqueId(), bounty);
        // The cooldown is stamped only here, after the money has moved, so rejected attempts do
        // not restart it.
        placementCooldowns.put(placer.getUniqueId(), now);
        save();

        String type = existing == null ? "PLACED" : "INCREASED";
        // History keeps the real placer name and marks anonymous contributions in the reason,
        // while the public placeholder below shows "Anonymous".
        history.record(type, target.getUniqueId(), targetName, placer.getUniqueId(), placer.getName(), fee.bountyAmount(), reason + (anonymous ? " (anonymous)" : ""));
        Map<String, String> placeholders = bountyPlaceholders(bounty);
        placeholders.put("placer", anonymous ? "Anonymous" : placer.getName());
        placeholders.put("amount", economy.format(fee.bountyAmount()));
        placeholders.put("fee", economy.format(fee.feeAmount()));
        placeholders.put("cost", economy.format(fee.totalCost()));
        messages.send(placer, existing == null ? "bounty.placed" : "bounty.added", placeholders);
        // previousTotal lets milestone broadcasts fire only for milestones that this contribution
        // pushes the total across.
        maybeBroadcastPlacement(existing == null, previousTotal, bounty, placeholders);
        if (configService.main().getBoolean("logging.console.placements", true)) {
            plugin.getLogger().info(placer.getName() + " placed/increased bounty on " + targetName + " for " + fee.bountyAmount());
        }
        // Sends the bounty's new total, not the amount just added.
        webhooks.placement(placer.getName(), targetName, bounty.amount(), reason, existing != null);
        return true;
    }

    /**
     * Builds a fresh Bounty with no contributions and puts it over any existing one, so earlier
     * contributions are dropped without a refund; no money is taken from anyone.
     */
    public boolean adminSet(CommandSender sender, OfflinePlayer target, double amount) {
        if (target == null) {
            messages.send(sender, "invalid-player");
            return false;
        }
        amount = NumberUtil.clampMoney(amount);
        if (amount <= 0) {
            messages.send(sender, "invalid-number");
            return false;
        }
        long now = System.currentTimeMillis();
        Bounty bounty = new Bounty(UUID.randomUUID(), target.getUniqueId(), safeName(target), amount, now, now, defaultExpiresAt(now), List.of());
        bounties.put(target.getUniqueId(), bounty);
        save();
        history.record("ADMIN_SET", target.getUniqueId(), safeName(target), actorUuid(sender), sender.getName(), amount, "Admin set");
        messages.send(sender, "bounty.set", bountyPlaceholders(bounty));
        webhooks.admin(sender.getName(), "Set bounty on " + safeName(target) + " to " + economy.format(amount));
        return true;
    }

    /**
     * type is written into history and the webhook text as given, and refundPercent comes from the
     * caller instead of configuration.
     */
    public boolean adminRemove(CommandSender sender, OfflinePlayer target, String type, double refundPercent) {
        if (target == null) {
            messages.send(sender, "invalid-player");
            return false;
        }
        Bounty bounty = bounties.remove(target.getUniqueId());
        if (bounty == null) {
            messages.send(sender, "bounty-not-found", Map.of("target", safeName(target)));
            return false;
        }
        // The bounty has already left the map, so the refund runs on the detached object and the
        // save below no longer includes it.
        refundContributions(bounty, refundPercent, configService.main().getBoolean("refunds.refund-fees", false), sender);
        save();
        history.record(type, bounty.targetUuid(), bounty.targetName(), actorUuid(sender), sender.getName(), bounty.amount(), "Admin action");
        messages.send(sender, "bounty.removed", bountyPlaceholders(bounty));
        webhooks.admin(sender.getName(), type + " bounty on " + bounty.targetName() + " (" + economy.format(bounty.amount()) + ")");
        return true;
    }

    /**
     * The count is taken before clearing. The loop runs over a copy of the values, refunds each
     * bounty at on-admin-remove-percent (default 100) and saves once at the end.
     */
    public int clearAll(CommandSender sender) {
        int count = bounties.size();
        double refund = configService.main().getDouble("refunds.on-admin-remove-percent", 100.0);
        for (Bounty bounty : new ArrayList<>(bounties.values())) {
            refundContributions(bounty, refund, configService.main().getBoolean("refunds.refund-fees", false), sender);
            history.record("ADMIN_REMOVE", bounty.targetUuid(), bounty.targetName(), actorUuid(sender), sender.getName(), bounty.amount(), "Clear all");
        }
        bounties.clear();
        save();
        webhooks.admin(sender.getName(), "Cleared all active bounties: " + count);
        return count;
    }

    /**
     * Returns how many bounties were removed; with expiration disabled it returns 0 and removes
     * nothing, even for past expiresAt values.
     */
    public int cleanupExpired() {
        if (!configService.main().getBoolean("expiration.enabled", true)) {
            return 0;
        }
        long now = System.currentTimeMillis();
        int removed = 0;
        // Uses an explicit iterator so entries can be removed while traversing without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Bounty>> iterator = bounties.entrySet().iterator();
        while (iterator.hasNext()) {
            Bounty bounty = iterator.next().getValue();
            if (bounty.isExpired(now) || shouldExpireForTargetState(bounty)) {
                iterator.remove();
                double refund = configService.main().getDouble("refunds.on-expire-percent", 50.0);
                refundContributions(bounty, refund, configService.main().getBoolean("refunds.refund-fees", false), Bukkit.getConsoleSender());
                // Expiry has no acting player, so the actor UUID is null and the actor name is
                // "Console".
                history.record("EXPIRED", bounty.targetUuid(), bounty.targetName(), null, "Console", bounty.amount(), "Expired");
                if (configService.main().getBoolean("logging.console.admin-actions", true)) {
                    plugin.getLogger().info("Expired bounty on " + bounty.targetName() + " worth " + bounty.amount());
                }
                removed++;
            }
        }
        // Saves only when something was actually removed.
        if (removed > 0) {
            save();
        }
        return removed;
    }

    /**
     * Called with the dead player and the killing player, or null when no player did the killing;
     * victims without a bounty are ignored.
     */
    public void handleDeath(Player victim, Player killer) {
        Bounty bounty = bounties.get(victim.getUniqueId());
        if (bounty == null) {
            return;
        }
        if (killer == null) {
            // A death with no player killer never pays out, and it is logged as suspicious only
            // when both flags are on.
            if (configService.main().getBoolean("claim-rules.block-environmental-deaths", true) && configService.main().getBoolean("anti-abuse.log-failed-claims", true)) {
                history.suspicious("ENVIRONMENTAL_DEATH", null, victim, "Bounty target died without a player killer.", 1);
            }
            return;
        }

        ClaimValidation validation = validateClaim(killer, victim, bounty);
        if (!validation.allowed()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("reason", messages.raw(validation.messageKey(), validation.reason()));
            messages.send(killer, "claim-denied-format", placeholders);
            if (configService.main().getBoolean("anti-abuse.log-failed-claims", true)) {
                history.suspicious("CLAIM_DENIED", killer, victim, validation.reason(), severity(validation.reason()));
                runSuspiciousCommands(killer, victim, validation.reason());
            }
            return;
        }

        if (!economy.isReady()) {
            messages.send(killer, "economy-missing");
            plugin.getLogger().warning("Could not pay bounty claim because economy is missing.");
            return;
        }

        // If the deposit fails, the bounty stays in the map, so the target can still be claimed
        // later.
        double payout = claimPayout(bounty.amount());
        var deposit = economy.deposit(killer, payout);
        if (!deposit.success()) {
            plugin.getLogger().warning("Could not pay bounty claim to " + killer.getName() + ": " + deposit.message());
            return;
        }
        // The bounty is removed only after the deposit succeeds, so a claim never takes the bounty
        // without paying.
        bounties.remove(victim.getUniqueId());
        save();
        antiAbuse.recordClaim(killer, victim);
        history.record("CLAIMED", victim.getUniqueId(), victim.getName(), killer.getUniqueId(), killer.getName(), payout, "Killed bounty target");
        Map<String, String> placeholders = bountyPlaceholders(bounty);
        placeholders.put("killer", killer.getName());
        placeholders.put("payout", economy.format(payout));
        messages.send(killer, "bounty.claimed", placeholders);

        // The broadcast threshold is compared with the payout after tax, not with the bounty
        // amount.
        if (configService.main().getBoolean("economy.broadcasts.enabled", true) && payout >= configService.main().getDouble("economy.broadcasts.claimed-threshold", 5000.0)) {
            messages.broadcast("bounty.claim-broadcast", placeholders);
        }
        if (configService.main().getBoolean("logging.console.claims", true)) {
            plugin.getLogger().info(killer.getName() + " claimed bounty on " + victim.getName() + " for " + payout);
        }
        webhooks.claim(killer.getName(), victim.getName(), payout);
    }

    /**
     * The permission check and the self-claim check always apply. A killer with the bypass
     * permission, when bypass is allowed, skips the world, game mode, IP, combat, anti-abuse and
     * null-bounty checks. The first failing check decides the denial key and reason.
     */
    public ClaimValidation validateClaim(Player killer, Player target, Bounty bounty) {
        if (configService.main().getBoolean("claim-rules.require-permission", true) && !killer.hasPermission("dirtbounties.claim")) {
            return ClaimValidation.denied("claim-denied.no-permission", "No claim permission");
        }
        if (killer.getUniqueId().equals(target.getUniqueId())) {
            return ClaimValidation.denied("claim-denied.self", "Self claim");
        }
        boolean bypass = configService.main().getBoolean("claim-rules.allow-bypass-permission", true) && killer.hasPermission("dirtbounties.bypass.claimrules");
        if (bypass) {
            return ClaimValidation.allow();
        }
        if (blockedWorld(target.getWorld())) {
            return ClaimValidation.denied("claim-denied.world", "World blocked");
        }
        if (blockedGameMode(killer.getGameMode())) {
            return ClaimValidation.denied("claim-denied.gamemode", "Blocked game mode");
        }
        if (configService.main().getBoolean("claim-rules.prevent-same-ip-claims", true) && playerCache.sameLastIp(killer.getUniqueId(), target.getUniqueId())) {
            return ClaimValidation.denied("claim-denied.same-ip", "Same last IP");
        }
        if (configService.main().getBoolean("claim-rules.prevent-shared-known-ip-claims", true) && playerCache.sharedKnownIp(killer.getUniqueId(), target.getUniqueId())) {
            return ClaimValidation.denied("claim-denied.shared-known-ip", "Shared known IP");
        }
        if (!combatTracker.meetsRequirement(killer, target)) {
            return ClaimValidation.denied("claim-denied.combat", "Combat requirement failed");
        }
        ClaimValidation abuse = antiAbuse.validate(killer, target);
        if (!abuse.allowed()) {
            return abuse;
        }
        if (bounty == null) {
            return ClaimValidation.denied("claim-denied.no-bounty", "No bounty");
        }
        return ClaimValidation.allow();
    }

    /**
     * Returns a mutable HashMap so callers such as placeBounty can add their own keys; "amount"
     * and "total" hold the same formatted value.
     */
    public Map<String, String> bountyPlaceholders(Bounty bounty) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("target", bounty.targetName());
        placeholders.put("amount", economy.format(bounty.amount()));
        placeholders.put("total", economy.format(bounty.amount()));
        placeholders.put("contributors", String.valueOf(bounty.contributions().size()));
        placeholders.put("reason", bounty.topReason(configService.main().getString("bounties.default-reason", "No reason given.")));
        placeholders.put("expires", expiresText(bounty));
        return placeholders;
    }

    /**
     * A non-positive expiresAt means the bounty never expires, which is what defaultExpiresAt
     * returns when expiration is off.
     */
    public String expiresText(Bounty bounty) {
        if (bounty.expiresAt() <= 0) {
            return "never";
        }
        long remaining = bounty.expiresAt() - System.currentTimeMillis();
        if (remaining <= 0) {
            return "expired";
        }
        return TimeUtil.formatDuration(remaining);
    }

    public String formatAmount(double amount) {
        return economy.format(amount);
    }

    /**
     * Uses the same configuration as a real placement, but withdraws and records nothing.
     */
    public Fee previewFee(double amount, boolean increase) {
        return calculateFee(amount, increase);
    }

    /**
     * Each failed check messages the placer before returning false. The never-joined check still
     * lets through a target who is currently online.
     */
    private boolean validateTargetForPlacement(Player placer, OfflinePlayer target) {
        if (target == null) {
            messages.send(placer, "invalid-player");
            return false;
        }
        if (!configService.main().getBoolean("bounties.allow-offline-targets", true) && !target.isOnline()) {
            messages.send(placer, "invalid-player");
            return false;
        }
        if (!configService.main().getBoolean("bounties.allow-never-joined-targets", false) && !target.hasPlayedBefore() && !target.isOnline()) {
            messages.send(placer, "invalid-player");
            return false;
        }
        if (!configService.main().getBoolean("bounties.allow-self-target", false) && placer.getUniqueId().equals(target.getUniqueId())) {
            messages.send(placer, "target-self");
            return false;
        }
        if (!configService.main().getBoolean("bounties.allow-banned-targets", false) && target.isBanned()) {
            messages.send(placer, "target-banned");
            return false;
        }
        return true;
    }

    /**
     * With reasons disabled, the default reason is always used and the input is ignored. The
     * length limit also applies to the default text; at a max of 80, an 81-character reason is
     * rejected.
     */
    private String cleanReason(Player player, String reason) {
        if (!configService.main().getBoolean("bounties.allow-reasons", true)) {
            return configService.main().getString("bounties.default-reason", "No reason given.");
        }
        String cleaned = reason == null || reason.isBlank() ? configService.main().getString("bounties.default-reason", "No reason given.") : reason.trim();
        int max = configService.main().getInt("bounties.max-reason-length", 80);
        if (cleaned.length() > max) {
            messages.send(player, "reason-too-long", Map.of("max", String.valueOf(max)));
            return null;
        }
        return cleaned;
    }

    /**
     * Anonymous is granted only when it was requested, anonymity is allowed, and, if required, the
     * player holds the anonymous permission.
     */
    private boolean sanitizeAnonymous(Player player, boolean requested) {
        if (!requested || !configService.main().getBoolean("bounties.allow-anonymous", true)) {
            return false;
        }
        if (configService.main().getBoolean("bounties.anonymous-requires-permission", true) && !player.hasPermission("dirtbounties.anonymous")) {
            return false;
        }
        return true;
    }

    /**
     * Negative percents count as 0, and any mode other than "deduct" is treated as extra. For 1000
     * at 5%: extra gives bounty 1000, fee 50, cost 1050; deduct gives bounty 950, fee 50, cost
     * 1000.
     */
    private Fee calculateFee(double amount, boolean increase) {
        double percent = configService.main().getDouble(increase ? "economy.fees.add-percent" : "economy.fees.placement-percent", 5.0);
        String mode = configService.main().getString(increase ? "economy.fees.add-mode" : "economy.fees.placement-mode", "extra");
        double fee = NumberUtil.clampMoney(amount * Math.max(0.0, percent) / 100.0);
        double bountyAmount = "deduct".equalsIgnoreCase(mode) ? NumberUtil.clampMoney(amount - fee) : amount;
        bountyAmount = Math.max(0.0, bountyAmount);
        double totalCost = "deduct".equalsIgnoreCase(mode) ? amount : NumberUtil.clampMoney(amount + fee);
        return new Fee(NumberUtil.clampMoney(bountyAmount), fee, NumberUtil.clampMoney(totalCost));
    }

    /**
     * The threshold broadcast compares the new total. Each milestone crossed broadcasts
     * separately: with milestones 1000 and 5000, a previous total of 800 and a new total of 6000
     * send two broadcasts. Entries that do not parse become 0 and are skipped.
     */
    private void maybeBroadcastPlacement(boolean newBounty, double previousTotal, Bounty bounty, Map<String, String> placeholders) {
        if (!configService.main().getBoolean("economy.broadcasts.enabled", true)) {
            return;
        }
        double threshold = configService.main().getDouble("economy.broadcasts.placed-threshold", 5000.0);
        if (bounty.amount() >= threshold) {
            messages.broadcast(newBounty ? "bounty.broadcast-placed" : "bounty.broadcast-added", placeholders);
        }
        for (Object raw : configService.main().getList("economy.broadcasts.milestone-thresholds", List.of())) {
            double milestone = parseDouble(raw);
            if (milestone > 0 && previousTotal < milestone && bounty.amount() >= milestone) {
                messages.broadcast("bounty.milestone", placeholders);
            }
        }
    }

    /**
     * Does nothing when the economy is not ready or percent is at most 0. A contribution of 1000
     * with fee 50 at 50% refunds 525 with fees included and 500 without. Contributions with no
     * placer UUID or below the minimum are skipped, and failed deposits are logged without a
     * retry.
     */
    private void refundContributions(Bounty bounty, double percent, boolean includeFees, CommandSender actor) {
        if (!economy.isReady() || percent <= 0) {
            return;
        }
        boolean refundOffline = configService.main().getBoolean("refunds.refund-offline-players", true);
        double minimumRefund = configService.main().getDouble("refunds.minimum-refund", 0.01);
        for (var contribution : bounty.contributions()) {
            if (contribution.placerUuid() == null) {
                continue;
            }
            OfflinePlayer placer = Bukkit.getOfflinePlayer(contribution.placerUuid());
            if (!refundOffline && !placer.isOnline()) {
                continue;
            }
            double refund = NumberUtil.clampMoney((contribution.amount() + (includeFees ? contribution.fee() : 0.0)) * percent / 100.0);
            if (refund < minimumRefund) {
                continue;
            }
            var result = economy.deposit(placer, refund);
            if (result.success()) {
                history.record("REFUND", bounty.targetUuid(), bounty.targetName(), contribution.placerUuid(), placer.getName() == null ? contribution.placerName() : placer.getName(), refund, "Refunded by " + actor.getName());
            } else {
                plugin.getLogger().warning("Failed bounty refund to " + contribution.placerName() + ": " + result.message());
            }
        }
    }

    /**
     * Falls back to 1 209 600 000 ms (14 days) as the duration and 2 592 000 000 ms (30 days) as
     * the cap. A positive max caps the duration, and a non-positive duration yields 0, meaning the
     * bounty never expires.
     */
    private long defaultExpiresAt(long now) {
        if (!configService.main().getBoolean("expiration.enabled", true)) {
            return 0L;
        }
        long duration = TimeUtil.parseMillis(configService.main().getString("expiration.default-duration"), 1_209_600_000L);
        long max = TimeUtil.parseMillis(configService.main().getString("expiration.max-duration"), 2_592_000_000L);
        if (max > 0) {
            duration = Math.min(duration, max);
        }
        return duration <= 0 ? 0L : now + duration;
    }

    /**
     * Expires a banned target only when banned-player-action is "expire", and a target who has
     * never played and is offline only when deleted-player-action is "expire"; both default to
     * "keep".
     */
    private boolean shouldExpireForTargetState(Bounty bounty) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(bounty.targetUuid());
        if ("expire".equalsIgnoreCase(configService.main().getString("expiration.banned-player-action", "keep")) && target.isBanned()) {
            return true;
        }
        return "expire".equalsIgnoreCase(configService.main().getString("expiration.deleted-player-action", "keep")) && !target.hasPlayedBefore() && !target.isOnline();
    }

    /**
     * Defaults to blacklist mode. Whitelist blocks worlds that are not listed, blacklist blocks
     * listed ones, and "disabled", null or any other mode blocks nothing. Names are compared
     * case-insensitively.
     */
    private boolean blockedWorld(World world) {
        String mode = configService.main().getString("claim-rules.worlds.mode", "blacklist");
        if (mode == null || mode.equalsIgnoreCase("disabled")) {
            return false;
        }
        boolean listed = configService.main().getStringList("claim-rules.worlds.list").stream().anyMatch(name -> name.equalsIgnoreCase(world.getName()));
        if (mode.equalsIgnoreCase("whitelist")) {
            return !listed;
        }
        if (mode.equalsIgnoreCase("blacklist")) {
            return listed;
        }
        return false;
    }

    /**
     * Compares configured entries with the enum name case-insensitively, so "creative" matches
     * CREATIVE.
     */
    private boolean blockedGameMode(GameMode mode) {
        for (String configured : configService.main().getStringList("claim-rules.blocked-killer-game-modes")) {
            if (configured.equalsIgnoreCase(mode.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tax and sink are added together and capped at 100 so the payout never goes negative; 10% tax
     * plus 5% sink turns a 1000 bounty into 850.
     */
    private double claimPayout(double amount) {
        double tax = Math.max(0.0, configService.main().getDouble("economy.fees.claim-tax-percent", 0.0));
        double sink = Math.max(0.0, configService.main().getDouble("economy.fees.claim-sink-percent", 0.0));
        double removed = Math.min(100.0, tax + sink);
        return NumberUtil.clampMoney(amount * (100.0 - removed) / 100.0);
    }

    /**
     * Uses plain substring matching on the lowercased reason, so "Same last IP" scores 5 and any
     * reason without those words scores 1.
     */
    private int severity(String reason) {
        String lower = reason == null ? "" : reason.toLowerCase(Locale.ROOT);
        if (lower.contains("ip")) return 5;
        if (lower.contains("cooldown") || lower.contains("limit")) return 3;
        return 1;
    }

    /**
     * Runs each configured command as the console after filling in {killer}, {target} and
     * {reason}; a null reason becomes an empty string.
     */
    private void runSuspiciousCommands(Player killer, Player target, String reason) {
        if (!configService.main().getBoolean("anti-abuse.run-console-commands-on-suspicious", false)) {
            return;
        }
        for (String command : configService.main().getStringList("anti-abuse.suspicious-commands")) {
            String parsed = command
                    .replace("{killer}", killer.getName())
                    .replace("{target}", target.getName())
                    .replace("{reason}", reason == null ? "" : reason);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
        }
    }

    /**
     * Non-player senders such as the console map to a null UUID in history.
     */
    private UUID actorUuid(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : null;
    }

    /**
     * Falls back to the UUID string when the server knows no name for the player.
     */
    private String safeName(OfflinePlayer player) {
        return player.getName() == null ? player.getUniqueId().toString() : player.getName();
    }

    /**
     * Any value that is neither a number nor a numeric string gives 0.0, which the milestone loop
     * skips.
     */
    private double parseDouble(Object object) {
        if (object instanceof Number number) {
            return number.doubleValue();
        }
        if (object instanceof String string) {
            try {
                return Double.parseDouble(string);
            } catch (NumberFormatException ignored) {
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * bountyAmount is added to the bounty, feeAmount is recorded on the contribution, and
     * totalCost is what placeBounty withdraws from the placer.
     */
    public record Fee(double bountyAmount, double feeAmount, double totalCost) {
    }
}
