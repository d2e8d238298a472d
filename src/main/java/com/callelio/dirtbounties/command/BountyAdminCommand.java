/*
 * Handles the admin bounty command. It checks the admin permission once, then dispatches on the
 * first argument without regard to case. Removal, expiry, setting and clearing go to
 * BountyService, record listings come from HistoryService, and reload calls back into the plugin.
 * Tab completion offers the same subcommands, player names, a confirm word and sample amounts.
 * onCommand returns true on every path, so Bukkit never prints the plugin.yml usage text.
 */
package com.callelio.dirtbounties.command;

import com.callelio.dirtbounties.DirtBountiesPlugin;
import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.gui.GuiManager;
import com.callelio.dirtbounties.model.BountyHistoryRecord;
import com.callelio.dirtbounties.model.SuspiciousActivity;
import com.callelio.dirtbounties.service.BountyService;
import com.callelio.dirtbounties.service.HistoryService;
import com.callelio.dirtbounties.service.MessageService;
import com.callelio.dirtbounties.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class BountyAdminCommand implements TabExecutor {
    private final DirtBountiesPlugin plugin;
    private final ConfigService configService;
    private final MessageService messages;
    private final BountyService bountyService;
    private final HistoryService historyService;
    private final GuiManager guiManager;

    public BountyAdminCommand(
            DirtBountiesPlugin plugin,
            ConfigService configService,
            MessageService messages,
            BountyService bountyService,
            HistoryService historyService,
            GuiManager guiManager
    ) {
        this.plugin = plugin;
        this.configService = configService;
        this.messages = messages;
        this.bountyService = bountyService;
        this.historyService = historyService;
        this.guiManager = guiManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before anything else, so even help is hidden from non-admins.
        if (!sender.hasPermission("dirtbounties.admin")) {
            messages.send(sender, "no-permission");
            return true;
        }

        // No arguments or "help" shows the help lines. An unknown subcommand falls to the default
        // branch and shows the same help.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            messages.sendLines(sender, "admin-help", Map.of());
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale.
        // For example, "RELOAD" still matches under a Turkish locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                plugin.reloadDirtBounties();
                messages.send(sender, "reload-complete");
            }
            case "remove" -> remove(sender, args);
            case "clearall" -> clearAll(sender, args);
            case "set" -> set(sender, args);
            case "expire" -> expire(sender, args);
            case "history" -> history(sender, args);
            case "suspicious" -> suspicious(sender);
            case "gui" -> {
                if (sender instanceof Player player) {
                    guiManager.openAdminMain(player);
                } else {
                    messages.send(sender, "player-only");
                }
            }
            default -> messages.sendLines(sender, "admin-help", Map.of());
        }
        return true;
    }

    /**
     * The refund percent comes from config (default 100, a full refund) and is tagged with the
     * ADMIN_REMOVE reason code.
     */
    private void remove(CommandSender sender, String[] args) {
        if (args.length < 2) {
            messages.send(sender, "invalid-player");
            return;
        }
        OfflinePlayer target = bountyService.resolveTarget(args[1]);
        double refund = configService.main().getDouble("refunds.on-admin-remove-percent", 100.0D);
        bountyService.adminRemove(sender, target, "ADMIN_REMOVE", refund);
    }

    /**
     * Only a literal second argument "confirm" (any case) clears anything. Any other input sends
     * the warning and changes nothing.
     */
    private void clearAll(CommandSender sender, String[] args) {
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirm")) {
            messages.send(sender, "bounty.clearall-warning");
            return;
        }
        int count = bountyService.clearAll(sender);
        messages.send(sender, "bounty.clearall-done", Map.of("count", String.valueOf(count)));
    }

    /**
     * Fewer than three arguments reports invalid-number, even when the player name is missing too.
     */
    private void set(CommandSender sender, String[] args) {
        if (args.length < 3) {
            messages.send(sender, "invalid-number");
            return;
        }
        OfflinePlayer target = bountyService.resolveTarget(args[1]);
        double amount;
        try {
            // Commas are stripped, so "10,000" parses as 10000. No range check happens here, and
            // adminSet receives the parsed value.
            amount = Double.parseDouble(args[2].replace(",", ""));
        } catch (NumberFormatException ex) {
            messages.send(sender, "invalid-number");
            return;
        }
        bountyService.adminSet(sender, target, amount);
    }

    /**
     * Takes the same path as remove, but with reason code EXPIRED and a default refund of 50
     * percent.
     */
    private void expire(CommandSender sender, String[] args) {
        if (args.length < 2) {
            messages.send(sender, "invalid-player");
            return;
        }
        OfflinePlayer target = bountyService.resolveTarget(args[1]);
        double refund = configService.main().getDouble("refunds.on-expire-percent", 50.0D);
        bountyService.adminRemove(sender, target, "EXPIRED", refund);
    }

    private void history(CommandSender sender, String[] args) {
        if (args.length < 2) {
            messages.send(sender, "invalid-player");
            return;
        }
        OfflinePlayer target = bountyService.resolveTarget(args[1]);
        if (target == null) {
            messages.send(sender, "invalid-player");
            return;
        }

        // The record count comes from config, default 10, and is passed to forPlayer as its limit.
        int limit = configService.main().getInt("history.max-records-per-player-command", 10);
        List<BountyHistoryRecord> records = historyService.forPlayer(target.getUniqueId(), limit);
        if (records.isEmpty()) {
            // getName can be null for a player the server has no name for, so the typed argument
            // is shown instead.
            messages.send(sender, "admin.history-empty", Map.of("target", target.getName() == null ? args[1] : target.getName()));
            return;
        }

        // Sends one chat line per record, in the order forPlayer returns them.
        for (BountyHistoryRecord record : records) {
            messages.send(sender, "admin.history-line", Map.of(
                    "time", TimeUtil.formatTimestamp(record.createdAt()),
                    "type", record.type(),
                    "amount", bountyService.formatAmount(record.amount()),
                    "note", record.note()
            ));
        }
    }

    private void suspicious(CommandSender sender) {
        // Always asks for 10 records. No argument or config key changes this count.
        List<SuspiciousActivity> records = historyService.suspiciousRecent(10);
        if (records.isEmpty()) {
            messages.send(sender, "admin.suspicious-empty");
            return;
        }
        for (SuspiciousActivity record : records) {
            messages.send(sender, "admin.suspicious-line", Map.of(
                    "time", TimeUtil.formatTimestamp(record.createdAt()),
                    "type", record.type(),
                    "details", record.details()
            ));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins get no suggestions at all.
        if (!sender.hasPermission("dirtbounties.admin")) {
            return List.of();
        }
        if (args.length == 1) {
            return filter(args[0], List.of("reload", "remove", "clearall", "set", "expire", "history", "suspicious", "gui", "help"));
        }
        // Suggests online players plus the targets of active bounties, so offline targets still
        // appear. filter removes names that appear twice.
        if (args.length == 2 && List.of("remove", "set", "expire", "history").contains(args[0].toLowerCase(Locale.ROOT))) {
            List<String> names = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(player -> names.add(player.getName()));
            bountyService.activeBounties().forEach(bounty -> names.add(bounty.targetName()));
            return filter(args[1], names);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("clearall")) {
            return filter(args[1], List.of("confirm"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            return filter(args[2], List.of("100", "1000", "5000", "10000"));
        }
        return List.of();
    }

    /**
     * Keeps the distinct options that start with the input, ignoring case, and sorts them
     * case-insensitively. Input "re" gives [reload, remove], and empty input returns every option.
     */
    private List<String> filter(String input, List<String> options) {
        String lower = input.toLowerCase(Locale.ROOT);
        return options.stream()
                .distinct()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
