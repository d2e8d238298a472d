/*
 * Starts the bounty plugin and holds the shared service instances that commands, the listener,
 * placeholders and timers all use. onEnable builds the services in dependency order through
 * bootstrap, then registers commands, the event listener and optional PlaceholderAPI placeholders,
 * then starts the cleanup and autosave timers. Any RuntimeException along that path is logged and
 * the plugin disables itself. Both reload and disable first cancel every task this plugin
 * scheduled, then save bounties, history and the player cache before reloading or dropping
 * in-memory state.
 */
package com.callelio.dirtbounties;

import com.callelio.dirtbounties.command.BountyAdminCommand;
import com.callelio.dirtbounties.command.BountyCommand;
import com.callelio.dirtbounties.config.ConfigService;
import com.callelio.dirtbounties.economy.EconomyService;
import com.callelio.dirtbounties.gui.GuiManager;
import com.callelio.dirtbounties.hook.DirtBountiesExpansion;
import com.callelio.dirtbounties.listener.BountyListener;
import com.callelio.dirtbounties.service.AntiAbuseService;
import com.callelio.dirtbounties.service.BountyService;
import com.callelio.dirtbounties.service.CombatTracker;
import com.callelio.dirtbounties.service.HistoryService;
import com.callelio.dirtbounties.service.MessageService;
import com.callelio.dirtbounties.service.PlayerCacheService;
import com.callelio.dirtbounties.storage.StorageManager;
import com.callelio.dirtbounties.util.TimeUtil;
import com.callelio.dirtbounties.webhook.WebhookService;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class DirtBountiesPlugin extends JavaPlugin {
    private ConfigService configService;
    private MessageService messageService;
    private StorageManager storageManager;
    private EconomyService economyService;
    private HistoryService historyService;
    private PlayerCacheService playerCacheService;
    private CombatTracker combatTracker;
    private AntiAbuseService antiAbuseService;
    private WebhookService webhookService;
    private BountyService bountyService;
    private GuiManager guiManager;
    /**
     * Timer handles. Reload and disable stop the timers with cancelTasks(this), not through these
     * fields.
     */
    private BukkitTask cleanupTask;
    private BukkitTask autosaveTask;
    /**
     * Declared as Object and cast only inside registerPlaceholders, where a missing PlaceholderAPI
     * class is caught as NoClassDefFoundError.
     */
    private Object placeholderExpansion;

    @Override
    public void onEnable() {
        // Order matters: commands and the listener take the service instances built by bootstrap.
        // The final log line reads bounties that were already loaded.
        try {
            bootstrap();
            registerCommands();
            registerEvents();
            registerPlaceholders();
            scheduleTasks();
            getLogger().info("DirtBounties enabled with " + bountyService.activeBounties().size() + " active bounties.");
        } catch (RuntimeException ex) {
            getLogger().log(Level.SEVERE, "DirtBounties failed to enable safely.", ex);
            Bukkit.getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Cancel first, so no cleanup or autosave run fires after the final save or during state
        // clearing.
        Bukkit.getScheduler().cancelTasks(this);
        if (bountyService != null) {
            bountyService.save();
        }
        if (historyService != null) {
            historyService.save();
        }
        if (playerCacheService != null) {
            playerCacheService.save();
        }
        if (guiManager != null) {
            guiManager.clear();
        }
        if (combatTracker != null) {
            combatTracker.clear();
        }
        if (antiAbuseService != null) {
            antiAbuseService.clear();
        }
        // Runtime state is cleared only after the save above, so active bounties are written
        // before they are dropped.
        if (bountyService != null) {
            bountyService.clearRuntimeState();
        }
        cleanupTask = null;
        autosaveTask = null;
        getLogger().info("DirtBounties disabled cleanly.");
    }

    /**
     * Needs a bootstrap that succeeded, because the fields below are used without null checks. The
     * save sequence matches onDisable, so nothing changed since the last autosave is lost when
     * stores reload from storage.
     */
    public void reloadDirtBounties() {
        Bukkit.getScheduler().cancelTasks(this);
        if (bountyService != null) {
            bountyService.save();
        }
        if (historyService != null) {
            historyService.save();
        }
        if (playerCacheService != null) {
            playerCacheService.save();
        }

        // Config loads first, so economy, webhook and the stores all read the new values.
        configService.load();
        economyService.initialize();
        webhookService.initialize();
        historyService.load();
        playerCacheService.load();
        bountyService.load();
        guiManager.clear();
        combatTracker.clear();
        antiAbuseService.clear();
        // Timers must be scheduled again because cancelTasks removed them. Their intervals are
        // read from the freshly loaded config.
        scheduleTasks();
    }

    public BountyService bountyService() {
        return bountyService;
    }

    public HistoryService historyService() {
        return historyService;
    }

    /**
     * Construction order follows dependencies. Config comes before messages, storage is
     * initialized before the history and cache stores load from it, history exists before the
     * anti-abuse service, and the GUI is built last from the loaded bounty service.
     */
    private void bootstrap() {
        configService = new ConfigService(this);
        configService.load();
        messageService = new MessageService(configService);
        storageManager = new StorageManager(this);
        storageManager.initialize();
        economyService = new EconomyService(this, configService);
        economyService.initialize();
        // With economy.fail-if-missing set (default false), a missing economy aborts startup
        // through onEnable's catch. Otherwise the plugin runs without an economy.
        if (!economyService.isReady() && configService.main().getBoolean("economy.fail-if-missing", false)) {
            throw new IllegalStateException("Configured to fail when no Vault-compatible economy is available.");
        }

        historyService = new HistoryService(configService, storageManager);
        historyService.load();
        playerCacheService = new PlayerCacheService(configService, storageManager);
        playerCacheService.load();
        combatTracker = new CombatTracker(configService);
        antiAbuseService = new AntiAbuseService(configService, historyService);
        webhookService = new WebhookService(this, configService, messageService);
        webhookService.initialize();
        bountyService = new BountyService(
                this,
                configService,
                messageService,
                economyService,
                storageManager,
                historyService,
                playerCacheService,
                combatTracker,
                antiAbuseService,
                webhookService
        );
        bountyService.load();
        guiManager = new GuiManager(this, configService, messageService, bountyService, historyService);
    }

    private void registerCommands() {
        BountyCommand bountyCommand = new BountyCommand(configService, messageService, bountyService, guiManager);
        // A missing plugin.yml entry becomes a NullPointerException with this message, and
        // onEnable's catch handles it.
        PluginCommand bounty = Objects.requireNonNull(getCommand("bounty"), "bounty command missing from plugin.yml");
        bounty.setExecutor(bountyCommand);
        bounty.setTabCompleter(bountyCommand);

        BountyAdminCommand adminCommand = new BountyAdminCommand(this, configService, messageService, bountyService, historyService, guiManager);
        PluginCommand admin = Objects.requireNonNull(getCommand("bountyadmin"), "bountyadmin command missing from plugin.yml");
        admin.setExecutor(adminCommand);
        admin.setTabCompleter(adminCommand);
    }

    private void registerEvents() {
        Bukkit.getPluginManager().registerEvents(
                new BountyListener(this, guiManager, bountyService, playerCacheService, combatTracker),
                this
        );
    }

    private void registerPlaceholders() {
        // Registration is skipped entirely when PlaceholderAPI isn't installed.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        try {
            placeholderExpansion = new DirtBountiesExpansion(bountyService, historyService, getDescription().getVersion());
            ((DirtBountiesExpansion) placeholderExpansion).register();
            getLogger().info("Registered PlaceholderAPI placeholders.");
        } catch (NoClassDefFoundError | RuntimeException ex) {
            getLogger().log(Level.WARNING, "PlaceholderAPI was present but DirtBounties could not register placeholders.", ex);
        }
    }

    private void scheduleTasks() {
        // The fallback is 10 minutes, which is 600000 ms or 12000 ticks. The autosave fallback
        // below is 5 minutes, or 6000 ticks.
        long cleanupTicks = ticks(configService.main().getString("storage.cleanup-expired-interval"), 10L * 60L * 1000L);
        // A result of zero means the interval is disabled, so no timer is started.
        if (cleanupTicks > 0) {
            // The initial delay equals the period, so the first run happens one full interval
            // after scheduling.
            cleanupTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
                int removed = bountyService.cleanupExpired();
                // Logs only when something was actually removed and admin-action logging is on
                // (default true).
                if (removed > 0 && configService.main().getBoolean("logging.console.admin-actions", true)) {
                    getLogger().info("Cleaned up " + removed + " expired bounties.");
                }
            }, cleanupTicks, cleanupTicks);
        }

        long autosaveTicks = ticks(configService.main().getString("storage.autosave-interval"), 5L * 60L * 1000L);
        if (autosaveTicks > 0) {
            autosaveTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
                bountyService.save();
                historyService.save();
                playerCacheService.save();
            }, autosaveTicks, autosaveTicks);
        }
    }

    /**
     * Converts a duration string to server ticks at 50 ms per tick, with a floor of 20 ticks.
     * Examples: 30000 ms becomes 600 ticks, 500 ms becomes 10 and is raised to 20, and 0 or a
     * negative value returns 0 to disable the task.
     */
    private long ticks(String duration, long fallbackMillis) {
        long millis = TimeUtil.parseMillis(duration, fallbackMillis);
        if (millis <= 0) {
            return 0L;
        }
        return Math.max(20L, millis / 50L);
    }
}
