package com.callelio.dirtbounties.listener;

import com.callelio.dirtbounties.DirtBountiesPlugin;
import com.callelio.dirtbounties.gui.GuiHolder;
import com.callelio.dirtbounties.gui.GuiManager;
import com.callelio.dirtbounties.service.BountyService;
import com.callelio.dirtbounties.service.CombatTracker;
import com.callelio.dirtbounties.service.PlayerCacheService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Feeds server events into the services: IPs on join, PvP damage for the combat requirement,
 * deaths for claims, and menu clicks and chat answers for the GUI.
 */
public final class BountyListener implements Listener {
    private final DirtBountiesPlugin plugin;
    private final GuiManager gui;
    private final BountyService bountyService;
    private final PlayerCacheService playerCache;
    private final CombatTracker combatTracker;

    public BountyListener(DirtBountiesPlugin plugin, GuiManager gui, BountyService bountyService, PlayerCacheService playerCache, CombatTracker combatTracker) {
        this.plugin = plugin;
        this.gui = gui;
        this.bountyService = bountyService;
        this.playerCache = playerCache;
        this.combatTracker = combatTracker;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        playerCache.update(event.getPlayer());
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player attacker && event.getEntity() instanceof Player victim) {
            combatTracker.record(attacker, victim, event.getFinalDamage());
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        bountyService.handleDeath(victim, victim.getKiller());
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof GuiHolder holder)) {
            return;
        }
        // Every click in a plugin menu is cancelled, including clicks in the player's own
        // inventory below it, so no item can be taken out or put in.
        event.setCancelled(true);
        if (event.getWhoClicked() instanceof Player player) {
            gui.handleClick(player, holder, event.getRawSlot());
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!gui.hasPendingInput(player.getUniqueId())) {
            return;
        }
        // The answer is kept out of public chat. This event runs off the main thread on a real
        // server, so the answer is handled on the next tick.
        event.setCancelled(true);
        String message = event.getMessage();
        Bukkit.getScheduler().runTask(plugin, () -> gui.handleChat(player, message));
    }
}
