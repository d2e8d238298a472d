/*
 * Provides PlaceholderAPI placeholders under the "dirtbounties" identifier. onRequest matches
 * params case-insensitively against a fixed set: totals and the top bounty work without a player,
 * per-player values need a non-null player, and "rank_N" returns the Nth-highest bounty. Unmatched
 * params return null, which PlaceholderAPI treats as an unhandled placeholder.
 * onPlaceholderRequest forwards to onRequest.
 */
package com.callelio.dirtbounties.hook;

import com.callelio.dirtbounties.model.Bounty;
import com.callelio.dirtbounties.service.BountyService;
import com.callelio.dirtbounties.service.HistoryService;

import java.util.Comparator;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public final class DirtBountiesExpansion extends PlaceholderExpansion {
    private final BountyService bountyService;
    private final HistoryService historyService;
    private final String version;

    public DirtBountiesExpansion(BountyService bountyService, HistoryService historyService, String version) {
        this.bountyService = bountyService;
        this.historyService = historyService;
        this.version = version;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "dirtbounties";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleStudio";
    }

    @Override
    public @NotNull String getVersion() {
        return version;
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (params.equalsIgnoreCase("total_active_bounties")) {
            return String.valueOf(bountyService.activeBounties().size());
        }
        if (params.equalsIgnoreCase("total_active_value")) {
            return bountyService.formatAmount(bountyService.totalActiveValue());
        }
        if (params.equalsIgnoreCase("top_target")) {
            // Takes the first entry of activeSorted, or an empty string when there are no active
            // bounties.
            return bountyService.activeSorted().stream().findFirst().map(Bounty::targetName).orElse("");
        }
        if (params.equalsIgnoreCase("top_amount")) {
            return bountyService.activeSorted().stream().findFirst().map(bounty -> bountyService.formatAmount(bounty.amount())).orElse("0");
        }
        // With a null player these checks are skipped, so "has_bounty" and the others fall through
        // to the rank check and then return null.
        if (player != null) {
            if (params.equalsIgnoreCase("current_player_bounty") || params.equalsIgnoreCase("player_bounty")) {
                return bountyService.bounty(player.getUniqueId()).map(bounty -> bountyService.formatAmount(bounty.amount())).orElse("0");
            }
            if (params.equalsIgnoreCase("has_bounty")) {
                return bountyService.bounty(player.getUniqueId()).isPresent() ? "yes" : "no";
            }
            if (params.equalsIgnoreCase("claimed_count")) {
                return String.valueOf(historyService.claimedCountBy(player.getUniqueId()));
            }
        }
        // This prefix check is case-sensitive, unlike the others, so "RANK_1" returns null.
        if (params.startsWith("rank_")) {
            int rank;
            try {
                // For example "rank_2" parses to 2, while "rank_x" or "rank_" returns an empty
                // string.
                rank = Integer.parseInt(params.substring("rank_".length()));
            } catch (NumberFormatException ex) {
                return "";
            }
            // Zero or negative ranks are rejected here because skip(rank - 1) would throw on a
            // negative count.
            if (rank <= 0) {
                return "";
            }
            // Re-sorts by amount from highest to lowest and skips rank minus one entries, so
            // rank_1 is the largest. The output is "name:formattedAmount", and a rank past the end
            // of the list gives an empty string.
            return bountyService.activeSorted().stream()
                    .sorted(Comparator.comparingDouble(Bounty::amount).reversed())
                    .skip(rank - 1L)
                    .findFirst()
                    .map(bounty -> bounty.targetName() + ":" + bountyService.formatAmount(bounty.amount()))
                    .orElse("");
        }
        return null;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        return onRequest(player, params);
    }
}
