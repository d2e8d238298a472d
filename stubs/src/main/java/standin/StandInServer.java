// Stand-in server: a small in-memory Paper server that loads one plug-in and takes console lines (see Console).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer {
    private static volatile StandInServer current;

    final File folder;
    final StandInPluginManager plugins = new StandInPluginManager(this);
    final StandInScheduler scheduler = new StandInScheduler(this);
    final Map<Class<?>, Object> services = new HashMap<>();
    /** Players who have joined, in first-join order, and bans: both kept in usercache.yml. */
    final Map<UUID, String> known = new LinkedHashMap<>();
    final Map<UUID, String> banned = new LinkedHashMap<>();
    final Set<UUID> ops = new HashSet<>();
    final Map<UUID, Map<String, Boolean>> permissions = new HashMap<>();
    final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(Component message) {
            tell("console", message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Every node is granted here. On a real server the console counts as an operator, so a
            // node whose default is "false" or "not op" comes out false for it.
            return true;
        }
    };
    private final ServicesManager servicesManager = new ServicesManager() {
        @Override
        public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            Object provider = services.get(service);
            return provider == null ? null : new RegisteredServiceProvider<>(service.cast(provider));
        }
    };
    private boolean running = true;

    private StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                synchronized (out) {
                    print("[" + record.getLevel().getName() + "] " + plain(formatter.formatMessage(record)));
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(out);
                    }
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    /** Loads and enables the plug-in (a jar or a classes folder with plugin.yml); the server folder holds usercache.yml and plugins/. */
    public static synchronized StandInServer start(File folder, File plugin, boolean economy, PrintStream out) {
        if (current != null) {
            throw new IllegalStateException("A stand-in server is already running; stop it first.");
        }
        StandInServer server = new StandInServer(folder, out);
        current = server;
        folder.mkdirs();
        server.loadUserCache();
        if (economy) {
            server.services.put(Economy.class, new MemoryEconomy());
        }
        // PlaceholderAPI is there, so the plug-in registers its expansion.
        server.plugins.add((Plugin) () -> "PlaceholderAPI");
        server.plugins.loadAndEnable(plugin);
        server.scheduler.runDue();
        return server;
    }

    /** The running server, or null. */
    public static StandInServer current() {
        return current;
    }

    /** Runs one console line, then the main-thread tasks it left due; false once the server has stopped. */
    public boolean run(String consoleLine) {
        if (!running) {
            return false;
        }
        try {
            new Console(this, consoleLine).run();
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Console line failed: " + consoleLine, ex);
        }
        if (running) {
            scheduler.runDue();
        }
        return running;
    }

    /** Disables the plug-in, waits a little for its async tasks, and frees Bukkit for another start. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            plugins.disableAll();
            scheduler.cancelAll();
            scheduler.joinAsync(10_000);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not close the plug-in's class loader", ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            current = null;
        }
    }

    public PluginManager pluginManager() {
        return plugins;
    }

    public BukkitScheduler scheduler() {
        return scheduler;
    }

    public ServicesManager servicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender console() {
        return console;
    }

    public Logger logger() {
        return logger;
    }

    /** PlaceholderAPI's registered expansions by lower-case identifier. */
    public Map<String, PlaceholderExpansion> expansions() {
        return expansions;
    }

    /** Case-insensitive, as on a real server. */
    public Player playerExact(String name) {
        return online.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<? extends Player> onlinePlayers() {
        // A snapshot: later joins and quits don't show in the returned list, unlike a real server,
        // which returns a live read-only view of its online players.
        return List.copyOf(online.values());
    }

    public OfflinePlayer[] offlinePlayers() {
        return known.keySet().stream().map(uuid -> new StandInOfflinePlayer(this, uuid, null)).toArray(OfflinePlayer[]::new);
    }

    /** The online player, else the known player of that name, else a never-seen player who keeps the typed name. */
    public OfflinePlayer offlinePlayer(String name) {
        Player player = playerExact(name);
        if (player != null) {
            return player;
        }
        UUID uuid = known.entrySet().stream().filter(entry -> entry.getValue().equalsIgnoreCase(name)).map(Map.Entry::getKey).findFirst().orElse(offlineUuid(name));
        return new StandInOfflinePlayer(this, uuid, name);
    }

    public OfflinePlayer offlinePlayer(UUID uuid) {
        StandInPlayer player = online.get(uuid);
        return player != null ? player : new StandInOfflinePlayer(this, uuid, null);
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        return plugins.dispatch(sender, commandLine);
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    World world(String name) {
        return worlds.computeIfAbsent(name, key -> () -> key);
    }

    boolean hasPermission(UUID uuid, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean override = permissions.getOrDefault(uuid, Map.of()).get(key);
        if (override != null) {
            return override;
        }
        boolean op = ops.contains(uuid);
        return switch (plugins.permissionDefault(key)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /** A player who joins without an IP gets 127.0.0.N, N being their place in first-join order, so it stays theirs after a restart. */
    InetSocketAddress loopback(UUID uuid) {
        int index = new ArrayList<>(known.keySet()).indexOf(uuid);
        return new InetSocketAddress("127.0." + index / 254 + "." + (index % 254 + 1), 0);
    }

    void saveUserCache() {
        YamlConfiguration cache = new YamlConfiguration();
        known.forEach((uuid, name) -> cache.set("players." + name, uuid.toString()));
        cache.set("banned", List.copyOf(banned.values()));
        try {
            cache.save(new File(folder, "usercache.yml"));
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not save usercache.yml", ex);
        }
    }

    private void loadUserCache() {
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(new File(folder, "usercache.yml"));
        ConfigurationSection players = cache.getConfigurationSection("players");
        if (players != null) {
            players.getKeys(false).forEach(name -> known.put(UUID.fromString(players.getString(name)), name));
        }
        cache.getStringList("banned").forEach(name -> banned.put(offlineUuid(name), name));
    }

    void print(String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    /** One output line per line of the message: "[receiver] text". */
    void tell(String receiver, Component message) {
        for (String line : plain(message).split("\n", -1)) {
            print("[" + receiver + "] " + line);
        }
    }

    void printInventory(String player, StandInInventory inventory) {
        synchronized (out) {
            print("[" + player + "] opens \"" + plain(inventory.title()) + "\" (" + inventory.getSize() + " slots)");
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (item == null) {
                    continue;
                }
                ItemMeta meta = item.getItemMeta();
                StringBuilder line = new StringBuilder("  slot " + slot + ": " + item.getType());
                if (meta.displayName() != null) {
                    line.append(" \"").append(plain(meta.displayName())).append('"');
                }
                for (Component lore : meta.lore() == null ? List.<Component>of() : meta.lore()) {
                    line.append(" | ").append(plain(lore));
                }
                print(line.toString());
            }
        }
    }

    /** Strips § colour codes, so only the text remains. */
    static String plain(String legacyText) {
        return PlainTextComponentSerializer.plainText().serialize(LegacyComponentSerializer.legacySection().deserialize(legacyText));
    }

    static String plain(Component component) {
        return plain(PlainTextComponentSerializer.plainText().serialize(component));
    }
}
