// Stand-in server: loads the plug-in from its plugin.yml, enables and disables it, and runs its commands and listeners.
package standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Only plugin.yml's name, version, main, commands with aliases and permission defaults are read;
 * depend and load-order keys are ignored, unlike Bukkit.
 */
final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Registered> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** As on a real server, a plug-in that cannot load is logged and the server runs on without it. */
    void loadAndEnable(File path) {
        JavaPlugin plugin;
        try {
            plugin = load(path);
        } catch (IOException | ReflectiveOperationException | RuntimeException | LinkageError ex) {
            server.logger().log(Level.SEVERE, "Could not load '" + path + "'", ex);
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        enabled.add(plugin);
        try {
            plugin.onEnable();
        } catch (Throwable ex) {
            server.logger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also registers a listener's private
        // EventHandler methods; priority and ignoreCancelled are ignored, so handlers run in
        // registration order and see cancelled events too.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        JavaPlugin java = (JavaPlugin) plugin;
        java.getLogger().info("Disabling " + java.getName() + " v" + java.getDescription().getVersion());
        try {
            java.onDisable();
        } catch (Throwable ex) {
            server.logger().log(Level.SEVERE, "Error occurred while disabling " + java.getName(), ex);
        }
        server.scheduler.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    void disableAll() throws IOException {
        List<Plugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
        for (URLClassLoader loader : loaders) {
            loader.close();
        }
    }

    /** A handler's exception is logged, never thrown, so the other handlers still run. */
    void callEvent(Event event) {
        // The handler list is copied first, so a handler that registers a listener or disables a
        // plug-in does not disturb this loop.
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                Throwable cause = ex instanceof InvocationTargetException target ? target.getCause() : ex;
                server.logger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }

    /** Arguments are split on single spaces; a disabled plug-in's command answers nothing. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        Registered registered = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (registered == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        if (!enabled.contains(registered.plugin())) {
            return false;
        }
        try {
            return registered.command().execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            server.logger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + registered.plugin().getName(), ex);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
            return false;
        }
    }

    /** Completes the last word; a trailing space makes an empty last argument, as in a client's chat box. */
    List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        if (parts.length == 1) {
            return commands.entrySet().stream()
                    .filter(entry -> enabled.contains(entry.getValue().plugin()) && entry.getKey().startsWith(parts[0].toLowerCase(Locale.ROOT)))
                    .map(Map.Entry::getKey)
                    .sorted()
                    .toList();
        }
        Registered registered = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (registered == null || !enabled.contains(registered.plugin())) {
            return List.of();
        }
        try {
            return registered.command().tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            server.logger().log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + commandLine, ex);
            return List.of();
        }
    }

    /** plugin.yml's permission default: true, false, op or not op; a node it does not declare is op's. */
    String permissionDefault(String node) {
        return permissionDefaults.getOrDefault(node, "op");
    }

    private JavaPlugin load(File path) throws IOException, ReflectiveOperationException {
        Map<?, ?> yml = readPluginYml(path);
        String name = String.valueOf(yml.get("name"));
        Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
        map(yml.get("commands")).keySet().forEach(label -> pluginCommands.put(lower(label), new PluginCommand()));
        URLClassLoader loader = new URLClassLoader(new URL[] {path.toURI().toURL()}, StandInServer.class.getClassLoader());
        loaders.add(loader);
        PluginContext context = new PluginContext(
                new PluginDescriptionFile(name, String.valueOf(yml.get("version"))),
                new File(new File(server.folder, "plugins"), name),
                pluginLogger(name),
                loader,
                pluginCommands
        );
        JavaPlugin plugin = PluginContext.instantiate(context, String.valueOf(yml.get("main")));
        plugins.put(name, plugin);
        map(yml.get("commands")).forEach((label, settings) -> {
            Registered registered = new Registered(pluginCommands.get(lower(label)), plugin);
            commands.put(lower(label), registered);
            Object aliases = map(settings).get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases)) {
                // With putIfAbsent, an alias never replaces a label or alias that an earlier entry
                // already holds.
                commands.putIfAbsent(lower(alias), registered);
            }
        });
        // Spaces are removed before matching, so "not op" becomes notop; other spellings Bukkit
        // accepts, such as always or never, fall to op here.
        map(yml.get("permissions")).forEach((node, settings) -> permissionDefaults.put(lower(node), switch (lower(map(settings).get("default")).replace(" ", "")) {
            case "true" -> "true";
            case "false" -> "false";
            case "notop", "!op" -> "not op";
            default -> "op";
        }));
        return plugin;
    }

    private static Map<?, ?> readPluginYml(File path) throws IOException {
        if (path.isDirectory()) {
            try (InputStream in = Files.newInputStream(new File(path, "plugin.yml").toPath())) {
                return map(new Yaml().load(in));
            }
        }
        try (JarFile jar = new JarFile(path)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                throw new FileNotFoundException("Jar does not contain plugin.yml: " + path);
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return map(new Yaml().load(in));
            }
        }
    }

    /** Like a real server's plug-in logger: "[Name] " before each message, printed through the server's log. */
    private Logger pluginLogger(String name) {
        Logger logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.logger());
        return logger;
    }

    private static Map<?, ?> map(Object value) {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    private static String lower(Object value) {
        return String.valueOf(value).toLowerCase(Locale.ROOT);
    }

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private record Registered(PluginCommand command, Plugin plugin) {
    }
}
