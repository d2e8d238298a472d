/*
 * Builds chest menus for listing, ranking, inspecting and confirming bounties, plus the admin
 * menus, and walks a player through placing a bounty by chat. Each menu is created through
 * inventory(), which attaches a GuiHolder carrying the menu type, page and target UUID.
 * handleClick reads that holder back and dispatches by type to a click method, which reopens
 * another menu or starts input. Input state lives in the pending map keyed by player UUID:
 * startInput and advance put the entry, handleChat moves it from TARGET to AMOUNT to REASON to
 * CONFIRM, and clickConfirm removes it before handing the values to BountyService.placeBounty.
 * clear() drops both open menus and pending entries.
 */
package com.callelio.dirtbounties.gui;

import com.callelio.dirtbounties.DirtBountiesPlugin;
import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.model.Bounty;
import com.callelio.dirtbounties.model.BountyHistoryRecord;
import com.callelio.dirtbounties.model.SuspiciousActivity;
import com.callelio.dirtbounties.service.BountyService;
import com.callelio.dirtbounties.service.HistoryService;
import com.callelio.dirtbounties.service.MessageService;
import com.callelio.dirtbounties.util.TimeUtil;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds the chest menus and drives the step-by-step chat input for placing or raising a bounty.
 * Every text comes from messages.yml under gui.; every click is read from the slot constants below.
 */
public final class GuiManager {
    /**
     * Fills slots 0-44 of a 54-slot menu and leaves the bottom row of 9 for controls; it also caps
     * how many admin records are shown.
     */
    private static final int PAGE_SIZE = 45;
    /**
     * Ranks 1-10 take slots 0-9, so rank n sits in slot n-1.
     */
    private static final int TOP_LIMIT = 10;

    // MAIN, 54 slots: bounties in 0-44, controls in the bottom row.
    private static final int MAIN_PREVIOUS = 45;
    private static final int MAIN_TOP = 48;
    private static final int MAIN_PLACE = 49;
    private static final int MAIN_CLOSE = 50;
    private static final int MAIN_NEXT = 53;
    // TOP, 27 slots: ranks 1-10 in 0-9.
    private static final int TOP_BACK = 22;
    // DETAIL, 27 slots.
    private static final int DETAIL_ADD = 11;
    private static final int DETAIL_INFO = 13;
    private static final int DETAIL_BACK = 15;
    // CONFIRM, 27 slots.
    private static final int CONFIRM_SUMMARY = 4;
    private static final int CONFIRM_YES = 11;
    private static final int CONFIRM_ANONYMOUS = 13;
    private static final int CONFIRM_CANCEL = 15;
    // ADMIN_MAIN, 27 slots.
    private static final int ADMIN_HISTORY = 11;
    private static final int ADMIN_SUSPICIOUS = 15;
    // ADMIN_HISTORY and ADMIN_SUSPICIOUS, 54 slots: records in 0-44.
    private static final int ADMIN_BACK = 49;

    private final ConfigService configService;
    private final MessageService messages;
    private final BountyService bountyService;
    private final HistoryService historyService;
    /**
     * Concurrent because the chat listener asks hasPendingInput off the main thread. Only the map
     * is read there; the inputs themselves are read and changed on the main thread alone.
     */
    private final Map<UUID, PendingBountyInput> pending = new ConcurrentHashMap<>();

    /**
     * The plugin is part of the bootstrap's call; the menus need nothing from it.
     */
    public GuiManager(DirtBountiesPlugin plugin, ConfigService configService, MessageService messages, BountyService bountyService, HistoryService historyService) {
        this.configService = configService;
        this.messages = messages;
        this.bountyService = bountyService;
        this.historyService = historyService;
    }

    /**
     * The page is zero-based in the holder and in clicks, but shown one-based in the title.
     */
    public void openMain(Player player, int page) {
        List<Bounty> bounties = bountyService.activeSorted();
        // Ceiling division: 46 bounties give (46 + 44) / 45 = 2 pages, and 0 bounties give 0,
        // which max raises to 1 so an empty menu still opens.
        int pages = Math.max(1, (bounties.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // A page past the end, left after bounties were claimed, shows the last page instead.
        page = Math.max(0, Math.min(page, pages - 1));
        // The clamped page is stored in the holder, so clickMain computes list indexes from the
        // page actually shown.
        Inventory inventory = inventory(GuiType.MAIN, page, null, 54, "main", Map.of("page", String.valueOf(page + 1), "pages", String.valueOf(pages)));
        // Stops at 45 slots or at the list's end: on page index 1 with 46 bounties, only slot 0 is
        // filled, with list index 45.
        for (int slot = 0; slot < PAGE_SIZE && page * PAGE_SIZE + slot < bounties.size(); slot++) {
            inventory.setItem(slot, item(Material.PLAYER_HEAD, "bounty", bountyService.bountyPlaceholders(bounties.get(page * PAGE_SIZE + slot))));
        }
        // The arrows appear only where a page exists in that direction; since handleClick ignores
        // empty slots, clickMain never receives previous on the first page or next on the last.
        if (page > 0) {
            inventory.setItem(MAIN_PREVIOUS, item(Material.ARROW, "previous-page", Map.of()));
        }
        if (page < pages - 1) {
            inventory.setItem(MAIN_NEXT, item(Material.ARROW, "next-page", Map.of()));
        }
        inventory.setItem(MAIN_TOP, item(Material.GOLD_INGOT, "top", Map.of()));
        inventory.setItem(MAIN_PLACE, item(Material.EMERALD, "place", Map.of()));
        inventory.setItem(MAIN_CLOSE, item(Material.BARRIER, "close", Map.of()));
        player.openInventory(inventory);
    }

    /**
     * Reads the live bounty, so a target whose bounty was claimed gets a message instead of a
     * menu.
     */
    public void openDetail(Player player, UUID targetUuid) {
        Bounty bounty = bountyService.bounty(targetUuid).orElse(null);
        if (bounty == null) {
            // The offline player's name can be null for a UUID the server has never seen; the UUID
            // string is shown instead.
            String name = Bukkit.getOfflinePlayer(targetUuid).getName();
            messages.send(player, "bounty-not-found", Map.of("target", name == null ? targetUuid.toString() : name));
            messages.play(player, "gui.sounds.error");
            return;
        }
        // The same placeholders fill the title and all three items.
        Map<String, String> placeholders = bountyService.bountyPlaceholders(bounty);
        // The target UUID stored in the holder is how clickDetail knows which bounty the add
        // button belongs to.
        Inventory inventory = inventory(GuiType.DETAIL, 0, targetUuid, 27, "detail", placeholders);
        inventory.setItem(DETAIL_ADD, item(Material.EMERALD, "add", placeholders));
        inventory.setItem(DETAIL_INFO, item(Material.PLAYER_HEAD, "detail", placeholders));
        inventory.setItem(DETAIL_BACK, item(Material.ARROW, "back", placeholders));
        player.openInventory(inventory);
    }

    public void openAdminMain(Player player) {
        Inventory inventory = inventory(GuiType.ADMIN_MAIN, 0, null, 27, "admin-main", Map.of());
        inventory.setItem(ADMIN_HISTORY, item(Material.BOOK, "admin-history", Map.of()));
        inventory.setItem(ADMIN_SUSPICIOUS, item(Material.REDSTONE, "admin-suspicious", Map.of()));
        player.openInventory(inventory);
    }

    /**
     * An expired entry still counts here until handleChat removes it, so that player's next chat
     * line is still withheld from public chat.
     */
    public boolean hasPendingInput(UUID playerUuid) {
        return pending.containsKey(playerUuid);
    }

    public void handleClick(Player player, GuiHolder holder, int slot) {
        Inventory inventory = holder.getInventory();
        // Clicks on empty slots and in the player's own inventory below the menu do nothing.
        if (slot < 0 || slot >= inventory.getSize() || inventory.getItem(slot) == null) {
            return;
        }
        GuiType type = holder.type();
        // Checked on every click, as the command does, since a menu can stay open after the
        // permission is taken away.
        if ((type == GuiType.ADMIN_MAIN || type == GuiType.ADMIN_HISTORY || type == GuiType.ADMIN_SUSPICIOUS) && !player.hasPermission("dirtbounties.admin")) {
            player.closeInventory();
            messages.send(player, "no-permission");
            messages.play(player, "gui.sounds.error");
            return;
        }
        // The click sound plays before dispatch, even for items that do nothing, such as the
        // detail info item or a history record.
        messages.play(player, "gui.sounds.click");
        switch (type) {
            case MAIN -> clickMain(player, holder.page(), slot);
            case TOP -> clickTop(player, slot);
            case DETAIL -> clickDetail(player, holder.targetUuid(), slot);
            case CONFIRM -> clickConfirm(player, slot);
            case ADMIN_MAIN -> clickAdminMain(player, slot);
            // In the record lists only the back button acts; clicks on records fall through.
            case ADMIN_HISTORY, ADMIN_SUSPICIOUS -> {
                if (slot == ADMIN_BACK) {
                    openAdminMain(player);
                }
            }
        }
    }

    /**
     * Runs on the main thread with one chat answer of a player who has pending input.
     */
    public void handleChat(Player player, String message) {
        // Looked up again on the main thread, since clear() or a confirm may have removed the
        // entry after the chat listener saw it.
        PendingBountyInput input = pending.get(player.getUniqueId());
        if (input == null) {
            return;
        }
        String text = message.trim();
        // Expiry is checked before "cancel", so an expired entry ends with the expired message
        // whatever was typed. An expiresAt of 0 means no limit.
        if (input.expiresAt() > 0 && System.currentTimeMillis() > input.expiresAt()) {
            pending.remove(player.getUniqueId());
            messages.send(player, "gui.input-expired");
            messages.play(player, "gui.sounds.error");
            return;
        }
        // Works at every stage, including CONFIRM after the menu was closed.
        if (text.equalsIgnoreCase("cancel")) {
            cancelInput(player);
            return;
        }
        switch (input.stage()) {
            case TARGET -> {
                // On an unknown name the stage stays TARGET and the timer is not reset, so the
                // player can retry until the same deadline.
                OfflinePlayer target = bountyService.resolveTarget(text);
                if (target == null) {
                    messages.send(player, "invalid-player");
                    messages.play(player, "gui.sounds.error");
                    return;
                }
                input.targetUuid(target.getUniqueId());
                // Falls back to the typed text when the resolved player has no known name.
                input.targetName(target.getName() == null ? text : target.getName());
                advance(player, input, PendingBountyInput.Stage.AMOUNT);
            }
            case AMOUNT -> {
                try {
                    // Commas are stripped as the commands do, so "1,000" is 1000.
                    input.amount(Double.parseDouble(text.replace(",", "")));
                } catch (NumberFormatException ex) {
                    // The stage and timer stay as they were, so the player can type another
                    // amount.
                    messages.send(player, "invalid-number");
                    messages.play(player, "gui.sounds.error");
                    return;
                }
                // Only parsing is checked here; the value is passed on to placeBounty at
                // confirmation.
                advance(player, input, PendingBountyInput.Stage.REASON);
            }
            case REASON -> {
                // Typing "skip" uses bounties.default-reason from config.yml, falling back to the
                // text given here.
                input.reason(text.equalsIgnoreCase("skip") ? configService.main().getString("bounties.default-reason", "No reason given.") : text);
                advance(player, input, PendingBountyInput.Stage.CONFIRM);
            }
            // The player closed the CONFIRM menu; any answer but cancel brings it back.
            case CONFIRM -> openConfirm(player, input);
        }
    }

    /**
     * Closes the plugin's open menus and drops all pending input, so nothing acts on state from
     * before a reload or after a disable.
     */
    public void clear() {
        // Only menus whose top inventory is held by a GuiHolder are closed; other plugins' menus
        // stay open.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof GuiHolder) {
                player.closeInventory();
            }
        }
        // Cleared after the menus close, so a later confirm click finds no input and only closes
        // the menu.
        pending.clear();
    }

    /**
     * Every filled slot in the bottom row is one of the named controls, so the default branch only
     * receives bounty slots 0-44.
     */
    private void clickMain(Player player, int page, int slot) {
        switch (slot) {
            case MAIN_PREVIOUS -> openMain(player, page - 1);
            case MAIN_NEXT -> openMain(player, page + 1);
            case MAIN_TOP -> openTop(player);
            case MAIN_PLACE -> startInput(player, null);
            case MAIN_CLOSE -> player.closeInventory();
            // The slot becomes a list index from the page: on page index 1, slot 3 is index 45 + 3
            // = 48.
            default -> openListed(player, bountyService.activeSorted(), page * PAGE_SIZE + slot);
        }
    }

    /**
     * Any filled slot other than back is a rank, and its slot number is its index in the top list.
     */
    private void clickTop(Player player, int slot) {
        if (slot == TOP_BACK) {
            openMain(player, 0);
        } else {
            openListed(player, bountyService.topBounties(TOP_LIMIT), slot);
        }
    }

    /**
     * The info item in the middle falls to the default branch and does nothing.
     */
    private void clickDetail(Player player, UUID targetUuid, int slot) {
        switch (slot) {
            // openDetail reports a bounty that is gone by now.
            case DETAIL_ADD -> bountyService.bounty(targetUuid).ifPresentOrElse(bounty -> startInput(player, bounty), () -> openDetail(player, targetUuid));
            case DETAIL_BACK -> openMain(player, 0);
            default -> {
            }
        }
    }

    /**
     * Reads the pending entry instead of the holder, because the chosen amount, reason and
     * anonymous flag live only in the input.
     */
    private void clickConfirm(Player player, int slot) {
        PendingBountyInput input = pending.get(player.getUniqueId());
        // The input can be gone while the menu is still open, e.g. after a reload.
        if (input == null) {
            player.closeInventory();
            return;
        }
        switch (slot) {
            case CONFIRM_YES -> {
                // Removing the entry first means the player's next chat line is no longer captured
                // as an answer, whether or not the placement succeeds.
                pending.remove(player.getUniqueId());
                player.closeInventory();
                // placeBounty runs every check and sends every message, including for a null target.
                boolean placed = bountyService.placeBounty(player, bountyService.resolveTarget(input.targetName()), input.amount(), input.reason(), input.anonymous(), input.increase());
                // placeBounty's result only chooses the sound; its own messages tell the player
                // why it failed.
                messages.play(player, placed ? "gui.sounds.success" : "gui.sounds.error");
            }
            case CONFIRM_ANONYMOUS -> {
                // Reopening rebuilds the menu with the other anonymous label; the input's timer is
                // not reset.
                input.anonymous(!input.anonymous());
                openConfirm(player, input);
            }
            case CONFIRM_CANCEL -> {
                player.closeInventory();
                // Closed first so the cancel message is not shown behind an open menu.
                cancelInput(player);
            }
            default -> {
            }
        }
    }

    /**
     * Reached only after handleClick's permission check for admin menus.
     */
    private void clickAdminMain(Player player, int slot) {
        switch (slot) {
            case ADMIN_HISTORY -> openAdminHistory(player);
            case ADMIN_SUSPICIOUS -> openAdminSuspicious(player);
            default -> {
            }
        }
    }

    /**
     * The list is read again on click, so a bounty claimed since the menu opened can shift the
     * slots by one; a slot past the end does nothing.
     */
    private void openListed(Player player, List<Bounty> bounties, int index) {
        // An index past the end, such as a rank slot whose bounty was claimed meanwhile, opens
        // nothing.
        if (index < bounties.size()) {
            openDetail(player, bounties.get(index).targetUuid());
        }
    }

    /**
     * Ranks are read at open time; a click reads the list again through clickTop.
     */
    private void openTop(Player player) {
        Inventory inventory = inventory(GuiType.TOP, 0, null, 27, "top", Map.of());
        // Holds at most TOP_LIMIT entries, so items land in slots 0-9, clear of the back button at
        // 22.
        List<Bounty> top = bountyService.topBounties(TOP_LIMIT);
        for (int i = 0; i < top.size(); i++) {
            Map<String, String> placeholders = bountyService.bountyPlaceholders(top.get(i));
            // Writes into the map returned by bountyPlaceholders, so that map must be mutable; an
            // immutable one would throw here.
            placeholders.put("rank", String.valueOf(i + 1));
            inventory.setItem(i, item(Material.PLAYER_HEAD, "top-bounty", placeholders));
        }
        inventory.setItem(TOP_BACK, item(Material.ARROW, "back", Map.of()));
        player.openInventory(inventory);
    }

    private void openConfirm(Player player, PendingBountyInput input) {
        // Previews the fee for a new bounty or a raise, depending on the increase flag, and gives
        // the bounty amount, fee and total cost shown below.
        BountyService.Fee fee = bountyService.previewFee(input.amount(), input.increase());
        // Map.of rejects null values, so the target name and reason must already be set by the
        // earlier stages.
        Map<String, String> placeholders = Map.of(
                "target", input.targetName(),
                "amount", bountyService.formatAmount(fee.bountyAmount()),
                "fee", bountyService.formatAmount(fee.feeAmount()),
                "cost", bountyService.formatAmount(fee.totalCost()),
                "reason", input.reason()
        );
        // The target UUID is stored in the holder, but clickConfirm reads only the pending input.
        Inventory inventory = inventory(GuiType.CONFIRM, 0, input.targetUuid(), 27, "confirm", placeholders);
        inventory.setItem(CONFIRM_SUMMARY, item(Material.PAPER, "confirm-summary", placeholders));
        inventory.setItem(CONFIRM_YES, item(Material.LIME_CONCRETE, "confirm", placeholders));
        // The label follows the current flag, so each toggle swaps between the two item keys.
        inventory.setItem(CONFIRM_ANONYMOUS, item(Material.NAME_TAG, input.anonymous() ? "anonymous-on" : "anonymous-off", placeholders));
        inventory.setItem(CONFIRM_CANCEL, item(Material.RED_CONCRETE, "cancel", placeholders));
        player.openInventory(inventory);
    }

    /**
     * Shows at most PAGE_SIZE records from historyService.recent, one per slot from 0, keeping the
     * bottom row for back.
     */
    private void openAdminHistory(Player player) {
        Inventory inventory = inventory(GuiType.ADMIN_HISTORY, 0, null, 54, "admin-history", Map.of());
        List<BountyHistoryRecord> records = historyService.recent(PAGE_SIZE);
        for (int i = 0; i < records.size(); i++) {
            BountyHistoryRecord record = records.get(i);
            inventory.setItem(i, item(Material.PAPER, "history-record", Map.of(
                    "time", TimeUtil.formatTimestamp(record.createdAt()),
                    "type", record.type(),
                    "target", record.targetName(),
                    "actor", record.actorName(),
                    "amount", bountyService.formatAmount(record.amount()),
                    "note", record.note()
            )));
        }
        inventory.setItem(ADMIN_BACK, item(Material.ARROW, "back", Map.of()));
        player.openInventory(inventory);
    }

    /**
     * Same layout as the history list; severity is turned into text for the placeholder.
     */
    private void openAdminSuspicious(Player player) {
        Inventory inventory = inventory(GuiType.ADMIN_SUSPICIOUS, 0, null, 54, "admin-suspicious", Map.of());
        List<SuspiciousActivity> records = historyService.suspiciousRecent(PAGE_SIZE);
        for (int i = 0; i < records.size(); i++) {
            SuspiciousActivity record = records.get(i);
            inventory.setItem(i, item(Material.REDSTONE, "suspicious-record", Map.of(
                    "time", TimeUtil.formatTimestamp(record.createdAt()),
                    "type", record.type(),
                    "killer", record.killerName(),
                    "target", record.targetName(),
                    "details", record.details(),
                    "severity", String.valueOf(record.severity())
            )));
        }
        inventory.setItem(ADMIN_BACK, item(Material.ARROW, "back", Map.of()));
        player.openInventory(inventory);
    }

    /**
     * Starts chat input: for a new bounty from the target on, or for raising the given bounty
     * from the amount on.
     */
    private void startInput(Player player, Bounty bounty) {
        // Created with stage TARGET and no expiry; advance below sets the real starting stage and
        // the timer.
        PendingBountyInput input = new PendingBountyInput(player.getUniqueId(), PendingBountyInput.Stage.TARGET, 0L);
        if (bounty != null) {
            input.targetUuid(bounty.targetUuid());
            input.targetName(bounty.targetName());
            // The increase flag is what previewFee and placeBounty receive to treat this as
            // raising an existing bounty.
            input.increase(true);
        }
        // Closed so the player can type the answer in chat.
        player.closeInventory();
        advance(player, input, bounty == null ? PendingBountyInput.Stage.TARGET : PendingBountyInput.Stage.AMOUNT);
    }

    /**
     * Each step gets the full timeout for its answer; a timeout of 0 or less never expires.
     */
    private void advance(Player player, PendingBountyInput input, PendingBountyInput.Stage stage) {
        // Read on every step, so a reload changes the timeout from the next step on. The default
        // is 60000 ms: a step started at time T expires after T + 60000.
        long timeout = TimeUtil.parseMillis(configService.main().getString("gui.input-timeout"), 60_000L);
        input.stage(stage);
        input.expiresAt(timeout > 0 ? System.currentTimeMillis() + timeout : 0L);
        // The first call registers the input; later calls put the same object again under the same
        // key.
        pending.put(player.getUniqueId(), input);
        // The last stage opens the confirm menu instead of sending a chat prompt.
        if (stage == PendingBountyInput.Stage.CONFIRM) {
            openConfirm(player, input);
            return;
        }
        String prompt = switch (stage) {
            case TARGET -> "gui.prompt-target";
            case AMOUNT -> "gui.prompt-amount";
            // Only REASON reaches the default branch, since CONFIRM returned above.
            default -> "gui.prompt-reason";
        };
        // Before the target step the name is still null and becomes an empty string; the amount is
        // 0 until the amount step.
        messages.send(player, prompt, Map.of(
                "target", Objects.requireNonNullElse(input.targetName(), ""),
                "amount", bountyService.formatAmount(input.amount())
        ));
    }

    /**
     * Safe to call when no entry exists; it then only sends the message.
     */
    private void cancelInput(Player player) {
        pending.remove(player.getUniqueId());
        messages.send(player, "gui.input-cancelled");
    }

    /**
     * The holder is created first and given the inventory afterwards, because each refers to the
     * other; the title comes from gui.titles.<title> with placeholders filled.
     */
    private Inventory inventory(GuiType type, int page, UUID targetUuid, int size, String title, Map<String, String> placeholders) {
        GuiHolder holder = new GuiHolder(type, page, targetUuid);
        Inventory inventory = Bukkit.createInventory(holder, size, messages.legacy(messages.raw("gui.titles." + title, ""), placeholders));
        holder.inventory(inventory);
        return inventory;
    }

    /**
     * Name and lore come from gui.items.<key> in messages.yml; a missing name gives an empty text,
     * and a missing lore key gives an empty list, so no lore.
     */
    private ItemStack item(Material material, String key, Map<String, String> placeholders) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(messages.component(messages.raw("gui.items." + key + ".name", ""), placeholders));
        meta.lore(messages.components(configService.messages().getStringList("gui.items." + key + ".lore"), placeholders));
        item.setItemMeta(meta);
        return item;
    }
}
