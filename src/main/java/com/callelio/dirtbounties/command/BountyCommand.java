/*
 * Handles the player bounty command. The general use permission gates everything; with no
 * arguments or "gui", a player gets the main GUI at page 0. The place, add, list, top, view and
 * claiminfo subcommands each check their own permission and then either delegate to BountyService
 * or format config values. Results go to the sender through MessageService keys. Tab completion
 * suggests subcommands, player names, sample amounts and the anonymous flag, and onCommand returns
 * true on every path.
 */
package com.callelio.dirtbounties.command;

import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.gui.GuiManager;
import com.callelio.dirtbounties.model.Bounty;
import com.callelio.dirtbounties.service.BountyService;
import com.callelio.dirtbounties.service.MessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class BountyCommand implements TabExecutor {
    private final ConfigService configService;
    private final MessageService messages;
    private final BountyService bountyService;
    private final GuiManager guiManager;

    public BountyCommand(
            ConfigService configService,
            MessageService messages,
            BountyService bountyService,
            GuiManager guiManager
    ) {
        this.configService = configService;
        this.messages = messages;
        this.bountyService = bountyService;
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before anything else, so even help is hidden. Each subcommand below adds its own
        // permission check on top of this one.
        if (!sender.hasPermission("dirtbounties.use")) {
            messages.send(sender, "no-permission");
            return true;
        }

        // Console senders get player-only here instead of a GUI.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) {
            if (sender instanceof Player player) {
                guiManager.openMain(player, 0);
            } else {
                messages.send(sender, "player-only");
            }
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help" -> messages.sendLines(sender, "help", Map.of());
            case "place" -> place(sender, args, false);
            // "add" and "increase" are aliases. Both pass increase=true, which switches the
            // permission node and tells placeBounty to raise an existing bounty.
            case "add", "increase" -> place(sender, args, true);
            case "list" -> list(sender);
            case "top" -> top(sender);
            case "view" -> view(sender, args);
            case "claiminfo" -> claimInfo(sender, args);
            // Unlike the admin command, an unknown subcommand sends unknown-command rather than
            // the help text.
            default -> messages.send(sender, "unknown-command");
        }
        return true;
    }

    private void place(CommandSender sender, String[] args, boolean increase) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "player-only");
            return;
        }
        // The node depends on mode: dirtbounties.add for increases, dirtbounties.place for new
        // bounties.
        if (!player.hasPermission(increase ? "dirtbounties.add" : "dirtbounties.place")) {
            messages.send(player, "no-permission");
            return;
        }
        // At least a target and an amount are required, otherwise the help lines are shown.
        if (args.length < 3) {
            messages.sendLines(player, "help", Map.of());
            return;
        }
        // resolveTarget's result goes to placeBounty unchecked, so handling an unknown player is
        // left to placeBounty.
        OfflinePlayer target = bountyService.resolveTarget(args[1]);
        double amount;
        try {
            // Commas are stripped, so "1,500" parses as 1500.0.
            amount = Double.parseDouble(args[2].replace(",", ""));
        } catch (NumberFormatException ex) {
            messages.send(player, "invalid-number");
            return;
        }
        // Every argument from index 3 on becomes either a flag or part of the reason. For example,
        // "place Steve 500 griefed my base -a" gives reason "griefed my base" with anonymous set
        // to true.
        ReasonInput reason = parseReason(args, 3);
        bountyService.placeBounty(player, target, amount, reason.reason(), reason.anonymous(), increase);
    }

    private void list(CommandSender sender) {
        if (!sender.hasPermission("dirtbounties.view")) {
            messages.send(sender, "no-permission");
            return;
        }
        List<Bounty> bounties = bountyService.activeSorted();
        if (bounties.isEmpty()) {
            messages.send(sender, "no-active-bounties");
            return;
        }
        // Shows at most the first 10 bounties, in the order activeSorted returns them.
        int limit = Math.min(10, bounties.size());
        for (int i = 0; i < limit; i++) {
            Bounty bounty = bounties.get(i);
            messages.send(sender, "bounty.list-line", bountyService.bountyPlaceholders(bounty));
        }
    }

    private void top(CommandSender sender) {
        if (!sender.hasPermission("dirtbounties.top")) {
            messages.send(sender, "no-permission");
            return;
        }
        List<Bounty> bounties = bountyService.topBounties(10);
        if (bounties.isEmpty()) {
            messages.send(sender, "no-active-bounties");
            return;
        }
        for (int i = 0; i < bounties.size(); i++) {
            Bounty bounty = bounties.get(i);
            Map<String, String> placeholders = bountyService.bountyPlaceholders(bounty);
            // The rank is 1-based. put requires bountyPlaceholders to return a mutable map,
            // otherwise this line throws.
            placeholders.put("rank", String.valueOf(i + 1));
            messages.send(sender, "bounty.top-line", placeholders);
        }
    }

    private void view(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dirtbounties.view")) {
            messages.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "invalid-player");
            return;
        }
        OfflinePlayer target = bountyService.resolveTarget(args[1]);
        if (target == null) {
            messages.send(sender, "invalid-player");
            return;
        }
        // Looks the bounty up by UUID. When none exists, bounty-not-found is sent instead.
        Bounty bounty = bountyService.bounty(target.getUniqueId()).orElse(null);
        if (bounty == null) {
            // If OfflinePlayer has no name, the typed argument is shown instead.
            messages.send(sender, "bounty-not-found", Map.of("target", target.getName() == null ? args[1] : target.getName()));
            return;
        }
        messages.sendLines(sender, "bounty.view", bountyService.bountyPlaceholders(bounty));
        // A player receives both the chat summary above and the detail GUI. Other senders get only
        // the chat lines.
        if (sender instanceof Player player) {
            guiManager.openDetail(player, target.getUniqueId());
        }
    }

    private void claimInfo(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dirtbounties.view")) {
            messages.send(sender, "no-permission");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "invalid-player");
            return;
        }
        // The target only supplies the displayed name. Every other value below comes from config
        // and is the same for every target.
        OfflinePlayer target = bountyService.resolveTarget(args[1]);
        if (target == null) {
            messages.send(sender, "invalid-player");
            return;
        }
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("target", target.getName() == null ? args[1] : target.getName());
        placeholders.put("pvp", yes(configService.main().getBoolean("claim-rules.require-pvp-kill", true)));
        placeholders.put("same_ip", yes(configService.main().getBoolean("claim-rules.prevent-same-ip-claims", true)));
        // Joins the mode with the list's toString, for example "blacklist [world_nether]".
        placeholders.put("worlds", configService.main().getString("claim-rules.worlds.mode", "blacklist") + " " + configService.main().getStringList("claim-rules.worlds.list"));
        placeholders.put("combat", yes(configService.main().getBoolean("claim-rules.combat.enabled", true)));
        messages.sendLines(sender, "bounty.claiminfo", placeholders);
    }

    /**
     * The flags --anonymous and -a are removed wherever they appear after the amount. The
     * remaining words are joined with single spaces, and if none remain, the configured default
     * reason is used.
     */
    private ReasonInput parseReason(String[] args, int start) {
        boolean anonymous = false;
        List<String> parts = new ArrayList<>();
        for (int i = start; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("--anonymous") || args[i].equalsIgnoreCase("-a")) {
                anonymous = true;
            } else {
                parts.add(args[i]);
            }
        }
        String reason = parts.isEmpty() ? configService.main().getString("bounties.default-reason", "No reason given.") : String.join(" ", parts);
        return new ReasonInput(reason, anonymous);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // "increase" is not offered here, but later argument positions still complete for it.
            return filter(args[0], List.of("help", "place", "add", "list", "top", "view", "claiminfo", "gui"));
        }
        if (args.length == 2 && List.of("place", "add", "increase", "view", "claiminfo").contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> names = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(player -> names.add(player.getName()));
            bountyService.activeBounties().forEach(bounty -> names.add(bounty.targetName()));
            return filter(args[1], names);
        }
        if (args.length == 3 && List.of("place", "add", "increase").contains(args[0].toLowerCase(Locale.ROOT))) {
            return filter(args[2], List.of("100", "500", "1000", "5000", "10000"));
        }
        // From the fourth argument on, only --anonymous is suggested, for the word being typed.
        // The -a short form is accepted but never suggested.
        if (args.length >= 4 && List.of("place", "add", "increase").contains(args[0].toLowerCase(Locale.ROOT))) {
            return filter(args[args.length - 1], List.of("--anonymous"));
        }
        return List.of();
    }

    /**
     * Same matching as in the admin command. It keeps the distinct options that start with the
     * input, ignoring case, and sorts them case-insensitively.
     */
    private List<String> filter(String input, List<String> options) {
        String lower = input.toLowerCase(Locale.ROOT);
        return options.stream()
                .distinct()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    private String yes(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * Holds the parsed reason text together with the anonymous flag, which parseReason returns as
     * one value.
     */
    private record ReasonInput(String reason, boolean anonymous) {
    }
}
